/*
 * Holds a reply id with its isTop flag, topTime text and canTopReply flag.
 */
package com.example.hutaoappv1.ui.screens

internal data class TopReplyResult(
    val replyId: Long,
    val isTop: Boolean,
    val topTime: String,
    val canTopReply: Boolean
)
