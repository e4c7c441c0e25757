/*
 * Maps a lazy-list index to the content type of the chat message there.
 */
package com.example.hutaoappv1.ui.screens

internal class ChatMessageContentTypeAt(
    private val contentType: (ChatMessage) -> Any?,
    private val items: List<ChatMessage>,
) : Function1<Int, Any?> {
    override fun invoke(it: Int): Any? = contentType(items[it])
}
