package com.example.hutaoappv1.ui.reader_v3.comment

/** 评论分页列表数据模型，包含分页信息和评论列表。 */
data class CommentPage(
    val total: Int,
    val page: Int,
    val pageSize: Int,
    val totalPages: Int,
    val comments: List<CommentItem>
)
