/*
 * Saves a category screen's UI state when its Compose effect is disposed. The class holds the live
 * state objects and the list state. dispose reads their values at that moment, so the stored
 * snapshot has the latest posts, selection, paging, errors and scroll position.
 */
package com.example.hutaoappv1.ui.screens

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal class BookCircleCategoryDisposable(
    private val parentCateId: Int,
    private val listState: LazyListState,
    private val channelsState: MutableState<List<BbsCategoryItem>>,
    private val postsState: MutableState<List<BbsPostItem>>,
    private val selectedCateIdState: MutableIntState,
    private val sortTypeState: MutableState<String>,
    private val currentPageState: MutableIntState,
    private val totalPagesState: MutableIntState,
    private val topLevelErrorState: MutableState<String?>,
    private val moderatorsState: MutableState<List<BbsModeratorItem>>,
    private val rulesDataState: MutableState<BbsCategoryRulesData?>,
    private val categoryIconUrlState: MutableState<String>,
    private val lastSyncEventIdState: MutableState<Long>,
) : DisposableEffectResult {
    /**
     * Compose calls this when the effect leaves composition or when its keys change.
     */
    override fun dispose() {
        // Writes a new BookCircleCategoryUiCache under parentCateId. The scroll index and offset
        // are taken from listState, so the list position is stored along with the rest of the
        // state.
        BookCircleUiStateCache.categories[parentCateId] = BookCircleCategoryUiCache(
            channels = channelsState.value,
            posts = postsState.value,
            selectedCateId = selectedCateIdState.intValue,
            sortType = sortTypeState.value,
            currentPage = currentPageState.intValue,
            totalPages = totalPagesState.intValue,
            topLevelError = topLevelErrorState.value,
            moderators = moderatorsState.value,
            rulesData = rulesDataState.value,
            categoryIconUrl = categoryIconUrlState.value,
            firstVisibleItemIndex = listState.firstVisibleItemIndex,
            firstVisibleItemScrollOffset = listState.firstVisibleItemScrollOffset,
            lastSyncEventId = lastSyncEventIdState.value,
        )
    }
}
