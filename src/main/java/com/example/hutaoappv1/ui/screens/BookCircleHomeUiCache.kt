/*
 * Keeps the home feed's state as one immutable value: categories, all loaded posts, sort, paging,
 * error and list scroll position.
 */
package com.example.hutaoappv1.ui.screens

internal data class BookCircleHomeUiCache(
    val categories: List<BbsCategoryItem>,
    val allPosts: List<BbsPostItem>,
    val sortType: String,
    val currentPage: Int,
    val totalPages: Int,
    val topLevelError: String?,
    val firstVisibleItemIndex: Int,
    val firstVisibleItemScrollOffset: Int,
    /** The last BookCirclePostSyncStore event the saved posts include. */
    val lastSyncEventId: Long = 0L,
)
