/*
 * Keeps a category screen's state as one immutable value: its loaded channels and posts, chosen
 * category, sort, paging, error, moderators, rules, icon and list scroll position.
 */
package com.example.hutaoappv1.ui.screens

internal data class BookCircleCategoryUiCache(
    val channels: List<BbsCategoryItem>,
    val posts: List<BbsPostItem>,
    val selectedCateId: Int,
    val sortType: String,
    val currentPage: Int,
    val totalPages: Int,
    val topLevelError: String?,
    val moderators: List<BbsModeratorItem>,
    val rulesData: BbsCategoryRulesData?,
    val categoryIconUrl: String,
    val firstVisibleItemIndex: Int,
    val firstVisibleItemScrollOffset: Int,
    /** The last BookCirclePostSyncStore event the saved posts include. */
    val lastSyncEventId: Long = 0L,
)
