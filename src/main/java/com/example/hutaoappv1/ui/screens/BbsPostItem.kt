/*
 * Immutable post record holding counts, flags, timestamps, an author and a tag list; data-class
 * equality compares every field, including the nested author and tags.
 */
package com.example.hutaoappv1.ui.screens

data class BbsPostItem(
    val postId: Long,
    val parentCateId: Int,
    val cateId: Int,
    val title: String,
    val coverUrl: String,
    val contentText: String,
    val readLevelMin: Int,
    val viewCount: Int,
    val likeCount: Int,
    val replyCount: Int,
    val collectCount: Int,
    val isTop: Boolean,
    val isEssence: Boolean,
    val createTime: String,
    val updateTime: String,
    val author: BbsAuthor,
    val tags: List<BbsTagItem>,
    val isLiked: Boolean,
    val isCollected: Boolean
)
