package com.example.hutaoappv1.ui.screens

/** 浏览记录列表结果 */
internal data class BbsHistoryListResult(
    val list: List<BbsHistoryItem>,
    val totalPages: Int
)
