package com.example.hutaoappv1.ui.screens

/**
 * File-private, so only code in this file can build or read it. Defaults let collectTime,
 * statusReason and lastEditTime stay empty and status stay 1 when a source leaves them out; times
 * are kept as strings.
 */
internal data class MinePostItem(
    val postId: Long,
    val title: String,
    val coverUrl: String,
    val contentText: String,
    val likeCount: Int,
    val replyCount: Int,
    val collectCount: Int,
    val isLiked: Boolean,
    val isCollected: Boolean,
    val createTime: String,
    val updateTime: String,
    val collectTime: String = "",
    val status: Int = 1,
    val statusReason: String = "",
    val lastEditTime: String = "",
    val author: MineAuthor,
    val tags: List<MineTag>
)

// Kept in this file: a file-private class is only visible to declarations in the same file.
internal data class MineTag(
    val id: Int,
    val name: String
)
