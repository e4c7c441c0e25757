/*
 * Read-only post summary that nests its author and tag list, so data-class equality also compares
 * those nested values element by element.
 */
package com.example.hutaoappv1.ui.screens

data class BookBbsPostItem(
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
    val matchedSortOrder: Int,
    val updateTime: String,
    val author: BookBbsAuthor,
    val tags: List<BookBbsTag>
)
