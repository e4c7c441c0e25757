/*
 * Keeps a forwarded message's sender, type, content and original time; the type defaults to text.
 */
package com.example.hutaoappv1.ui.screens.messages

data class MessagesForwardSnapshotPayload(
    val senderName: String = "",
    val msgType: String = "text",
    val content: String = "",
    val originalTime: String = "",
)
