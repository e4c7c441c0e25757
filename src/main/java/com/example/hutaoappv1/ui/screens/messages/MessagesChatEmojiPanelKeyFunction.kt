/*
 * Turns an item-to-key lambda into an index-to-key lambda through items[index].
 */
package com.example.hutaoappv1.ui.screens.messages

internal class MessagesChatEmojiPanelKeyFunction(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(p1: Int): Any = key(items[p1])
}
