/*
 * A function object that returns null as the key for every item.
 */
package com.example.hutaoappv1.ui.screens.messages

private object MessagesDefaultItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
