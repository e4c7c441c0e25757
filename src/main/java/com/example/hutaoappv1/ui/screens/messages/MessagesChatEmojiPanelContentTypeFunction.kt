/*
 * Adapts an item-based content-type lambda to the index-based form by looking up items[index].
 */
package com.example.hutaoappv1.ui.screens.messages

internal class MessagesChatEmojiPanelContentTypeFunction(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(p1: Int): Any? = contentType(items[p1])
}
