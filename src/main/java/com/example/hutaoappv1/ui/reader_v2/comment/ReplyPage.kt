package com.example.hutaoappv1.ui.reader_v2.comment

/**
 * 回复分页响应数据
 */
data class ReplyPage(
    val total: Int,
    val page: Int,
    val pageSize: Int,
    val totalPages: Int,
    val parentCommentId: Int,
    val replies: List<CommentItem>,
)
