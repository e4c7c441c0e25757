/*
 * Snapshot of a reported reply, carrying its parent post's id and title.
 */
package com.example.hutaoappv1.ui.screens

internal data class ModerationTargetReply(
    val replyId: Long,
    val postId: Long,
    val contentText: String,
    val postTitle: String,
    val author: ModerationUser,
    val status: Int
)
