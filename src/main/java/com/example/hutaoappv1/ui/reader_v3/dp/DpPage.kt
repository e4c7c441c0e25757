package com.example.hutaoappv1.ui.reader_v3.dp

/**
 * 评论分页。
 */
data class DpPage(
    val total: Int,
    val page: Int,
    val pageSize: Int,
    val totalPages: Int,
    val dpIdx: Int,
    val dps: List<DpItem>
)
