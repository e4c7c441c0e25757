/*
 * Chat list row showing timeline text under a caller-supplied stable key.
 */
package com.example.hutaoappv1.ui.screens.messages

internal data class MessagesChatListTimelineItem(
    val text: String,
    override val stableId: String
) : MessagesChatListItem
