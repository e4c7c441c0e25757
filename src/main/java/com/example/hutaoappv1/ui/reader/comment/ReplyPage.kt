/*
 * Holds one page of replies to a parent comment, with its paging counts.
 */
package com.example.hutaoappv1.ui.reader.comment

data class ReplyPage(
    val total: Int,
    val page: Int,
    val pageSize: Int,
    val totalPages: Int,
    val parentCommentId: Int,
    val replies: List<CommentItem>
)
