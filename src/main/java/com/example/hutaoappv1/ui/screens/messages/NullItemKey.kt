/*
 * A key function that returns null for every item, whatever it is.
 */
package com.example.hutaoappv1.ui.screens.messages

private object NullItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
