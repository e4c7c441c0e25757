/*
 * Bundles a root reply with an optional initial target and a locate id, which defaults to 0.
 */
package com.example.hutaoappv1.ui.screens

internal data class SubReplySheetRequest(
    val rootReply: ReplyItem,
    val initialReplyTarget: ReplyItem? = null,
    val initialLocateReplyId: Long = 0L
)
