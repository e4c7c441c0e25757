/*
 * Saves the home screen's state into BookCircleUiStateCache.home when the enclosing
 * DisposableEffect is disposed. The saved state covers categories, posts, sort type, paging,
 * error, scroll position and sync progress. Each state holder is read only at dispose time, so the
 * cache gets the latest values and not those from when the object was built.
 */
package com.example.hutaoappv1.ui.screens

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal class BookCircleHomeCacheDisposable(
    private val listState: LazyListState,
    private val categories: MutableState<List<BbsCategoryItem>>,
    private val allPosts: MutableState<List<BbsPostItem>>,
    private val sortType: MutableState<String>,
    private val currentPage: MutableIntState,
    private val totalPages: MutableIntState,
    private val topLevelError: MutableState<String?>,
    private val lastSyncEventId: MutableState<Long>
) : DisposableEffectResult {
    override fun dispose() {
        // Replaces the whole previous home cache; no fields are merged with it.
        BookCircleUiStateCache.home = BookCircleHomeUiCache(
            categories = categories.value,
            allPosts = allPosts.value,
            sortType = sortType.value,
            currentPage = currentPage.intValue,
            totalPages = totalPages.intValue,
            topLevelError = topLevelError.value,
            firstVisibleItemIndex = listState.firstVisibleItemIndex,
            firstVisibleItemScrollOffset = listState.firstVisibleItemScrollOffset,
            lastSyncEventId = lastSyncEventId.value
        )
    }
}
