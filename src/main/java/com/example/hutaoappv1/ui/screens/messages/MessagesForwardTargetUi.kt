/*
 * Turns a stored chat session into the row data the forward dialog draws: title, preview text,
 * avatar image and a colour pair.
 */
package com.example.hutaoappv1.ui.screens.messages

import androidx.compose.ui.graphics.Color

internal data class MessagesForwardTargetUi(
    val title: String,
    val preview: String,
    val avatarLabel: String,
    val avatarUrl: String,
    val avatarColor: Color,
    val avatarTextColor: Color,
)

/** The forward dialog's row of a session: its name, last message and avatar colours. */
internal fun com.example.hutaoappv1.im.data.local.ImSessionEntity.toMessagesForwardTarget(): MessagesForwardTargetUi {
    /**
     * Both the background and text colours come from the session id alone.
     */
    val (background, text) = messagesAvatarColors(sessionId)
    /**
     * A blank name falls back to the id, so a name of spaces with id "abc" gives title "abc" and
     * avatar label "a".
     */
    val title = displayName.ifBlank { sessionId }
    return MessagesForwardTargetUi(
        title = title,
        preview = lastMsgContent,
        avatarLabel = title.take(1),
        avatarUrl = displayAvatar,
        avatarColor = background,
        avatarTextColor = text,
    )
}
