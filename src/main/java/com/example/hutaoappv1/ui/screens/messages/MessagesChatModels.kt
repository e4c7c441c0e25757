/*
 * Builds the display values of a MessagesChatThread for a chat: fixed placeholders when only the
 * id is known, or values from a stored session. Avatar colors always come from
 * messagesAvatarColors on the id.
 */
package com.example.hutaoappv1.ui.screens.messages

import com.example.hutaoappv1.im.data.local.ImSessionEntity
import kotlin.text.firstOrNull

internal fun fallbackMessagesGroupThread(chatId: String): MessagesChatThread {
    val (c1, c2) = messagesAvatarColors(chatId)
    return MessagesChatThread(
        id = chatId,
        title = "群聊",
        avatarLabel = "群",
        avatarUrl = "",
        avatarColor = c1,
        avatarTextColor = c2
    )
}


internal fun fallbackMessagesDirectThread(chatId: String): MessagesChatThread {
    val (c1, c2) = messagesAvatarColors(chatId)
    return MessagesChatThread(
        id = chatId,
        title = "聊天",
        avatarLabel = "聊",
        avatarUrl = "",
        avatarColor = c1,
        avatarTextColor = c2
    )
}


internal fun ImSessionEntity.toMessagesChatThread(): MessagesChatThread {
    val (c1, c2) = messagesAvatarColors(sessionId)
    // A blank display name falls back to the session id as the title.
    val title = displayName.ifBlank { sessionId }
    // The avatar label is the first character of the name. The fixed label is used only when the
    // name is empty, so a name of spaces gives a space.
    return MessagesChatThread(
        id = sessionId,
        title = title,
        avatarLabel = displayName.firstOrNull()?.toString() ?: "聊",
        avatarUrl = displayAvatar,
        avatarColor = c1,
        avatarTextColor = c2
    )
}
