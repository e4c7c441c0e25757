/*
 * Wraps bbsMyCollectsLoadMore as a no-argument callback that holds the scope and the mutable
 * paging and list states. The state holders themselves are passed on, not their values, so each
 * call reads and updates the current page, total pages, loading flag and posts as they are at that
 * moment.
 */
package com.example.hutaoappv1.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class BbsMyCollectsLoadMoreAction(
    private val scope: CoroutineScope,
    private val isLoadingMore: MutableState<Boolean>,
    private val currentPage: MutableIntState,
    private val totalPages: MutableIntState,
    private val context: Context,
    private val posts: MutableState<List<MinePostItem>>
) : () -> Unit {
    override fun invoke() {
        bbsMyCollectsLoadMore(
            scope = scope,
            isLoadingMore = isLoadingMore,
            currentPage = currentPage,
            totalPages = totalPages,
            context = context,
            posts = posts
        )
    }
}
