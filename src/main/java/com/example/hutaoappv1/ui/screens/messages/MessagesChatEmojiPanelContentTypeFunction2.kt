/*
 * Maps a grid index to contentType(items[index]); an index outside items throws
 * IndexOutOfBoundsException.
 */
package com.example.hutaoappv1.ui.screens.messages

internal class MessagesChatEmojiPanelContentTypeFunction2(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(p1: Int): Any? = contentType(items[p1])
}
