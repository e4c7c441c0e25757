/*
 * Carries the full detail of one post as a data class with read-only fields, grouping category,
 * cover, body, counters, viewer flags, author, tags and books.
 */
package com.example.hutaoappv1.ui.screens

/**
 * The body appears twice, as ContentBlock entries and as contentText, and data-class equality
 * compares both.
 */
internal data class PostDetailData(
    val postId: Long,
    val parentCateId: Int,
    val cateId: Int,
    val parentCateName: String,
    val cateName: String,
    val title: String,
    val coverFileId: String,
    val coverUrl: String,
    val content: List<ContentBlock>,
    val contentText: String,
    val isLocked: Boolean,
    val readLevelMin: Int,
    val myGrowthLevel: Int,
    val viewCount: Int,
    val likeCount: Int,
    val replyCount: Int,
    val collectCount: Int,
    val isTop: Boolean,
    val isEssence: Boolean,
    val isLiked: Boolean,
    val isCollected: Boolean,
    val createTime: String,
    val updateTime: String,
    val author: DetailAuthor,
    val tags: List<DetailTag>,
    val books: List<DetailBook>
)
