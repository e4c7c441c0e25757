package com.example.hutaoappv1.ui.reader_v3.dp

/**
 * 子评论分页。
 */
data class DpReplyPage(
    val total: Int,
    val page: Int,
    val pageSize: Int,
    val totalPages: Int,
    val parentDpId: Int,
    val dpIdx: Int,
    val replies: List<DpItem>
)
