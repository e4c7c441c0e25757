/*
 * Snapshot of a reported post: title, text, cover, author, top and essence flags, and status.
 */
package com.example.hutaoappv1.ui.screens

internal data class ModerationTargetPost(
    val postId: Long,
    val title: String,
    val contentText: String,
    val coverUrl: String,
    val author: ModerationUser,
    val isTop: Boolean,
    val isEssence: Boolean,
    val status: Int
)
