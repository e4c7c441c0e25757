/*
 * Maps a lazy-list index to the key of the chat message there.
 */
package com.example.hutaoappv1.ui.screens

internal class ChatMessageKeyAt(
    private val key: (ChatMessage) -> Any,
    private val items: List<ChatMessage>,
) : Function1<Int, Any?> {
    override fun invoke(it: Int): Any? = key(items[it])
}
