/*
 * Turns a search result index into the key of the item there.
 */
package com.example.hutaoappv1.ui.screens.messages

internal class MessagesSearchKeyLookup(
    private val key: (Any) -> Any,
    private val items: List<Any>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
