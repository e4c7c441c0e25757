package com.example.hutaoappv1.ui.screens

/**
 * 一个 Tab 的完整状态 — 列表、分页、载入中标志一起维护。
 */
internal data class BbsPostCardTabState(
    val items: List<BbsPostCardCandidate> = emptyList(),
    val currentPage: Int = 0,
    val totalPages: Int = 1,
    val loading: Boolean = false,
    val loadingMore: Boolean = false,
    val error: String = "",
)
