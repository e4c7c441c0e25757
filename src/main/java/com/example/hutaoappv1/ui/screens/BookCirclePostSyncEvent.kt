package com.example.hutaoappv1.ui.screens

/**
 * 帖子变更同步事件，由 BookCirclePostSyncStore 通过 StateFlow 分发。
 */
data class BookCirclePostSyncEvent(
    val id: Long,
    val postId: Long,
    val title: String? = null,
    val contentText: String? = null,
    val coverUrl: String? = null,
    val tagNames: List<String>? = null,
    val updatedTime: String? = null,
    val likeCount: Int? = null,
    val isLiked: Boolean? = null,
    val collectCount: Int? = null,
    val isCollected: Boolean? = null,
    val isTop: Boolean? = null,
    val isEssence: Boolean? = null,
    val isHidden: Boolean? = null,
    val moderationStatus: Int? = null,
    val replyCountDelta: Int = 0,
    val isDeleted: Boolean? = null
)
