/*
 * A key function that ignores its item and always returns null.
 */
package com.example.hutaoappv1.ui.reader_v2.dp

internal object SheetDefaultKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
