/*
 * One page of replies to a parent comment, with paging counts.
 */
package com.example.hutaoappv1.ui.reader_v3.comment

data class ReplyPage(
    val total: Int,
    val page: Int,
    val pageSize: Int,
    val totalPages: Int,
    val parentCommentId: Int,
    val replies: List<CommentItem>
)
