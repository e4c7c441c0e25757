/*
 * Marks where one recognised emoji sits in a text, by its start and end offsets.
 */
package com.example.hutaoappv1.ui.screens.messages

data class MessagesEmojiMatch(
    val start: Int,
    val end: Int,
    val emoji: MessagesEmoji,
)
