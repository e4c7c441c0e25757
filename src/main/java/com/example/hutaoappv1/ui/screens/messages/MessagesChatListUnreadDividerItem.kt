/*
 * Unread divider row for the chat list, with caller-supplied text and key.
 */
package com.example.hutaoappv1.ui.screens.messages

internal data class MessagesChatListUnreadDividerItem(
    val text: String,
    override val stableId: String
) : MessagesChatListItem
