/*
 * Chat message list row; its key is the message id prefixed with msg_.
 */
package com.example.hutaoappv1.ui.screens.messages

internal data class MessagesChatListBubbleItem(
    val message: MessagesChatMessage
) : MessagesChatListItem {
    override val stableId: String = "msg_${message.id}"
}
