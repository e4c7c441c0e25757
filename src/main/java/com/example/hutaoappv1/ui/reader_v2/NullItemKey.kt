/*
 * A key function that ignores its item and always returns null.
 */
package com.example.hutaoappv1.ui.reader_v2

private object NullItemKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
