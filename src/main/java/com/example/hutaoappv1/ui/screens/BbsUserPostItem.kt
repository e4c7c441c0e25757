/*
 * One post record bundling text, counters, top and essence flags, string timestamps, an embedded
 * author and a tag list; equality compares every field, nested ones included.
 */
package com.example.hutaoappv1.ui.screens

data class BbsUserPostItem(
    val postId: Long,
    val title: String,
    val coverUrl: String,
    val contentText: String,
    val viewCount: Int,
    val likeCount: Int,
    val replyCount: Int,
    val collectCount: Int,
    val isTop: Boolean,
    val isEssence: Boolean,
    val createTime: String,
    val updateTime: String,
    val author: BbsUserPostAuthor,
    val tags: List<BbsUserPostTag>
)
