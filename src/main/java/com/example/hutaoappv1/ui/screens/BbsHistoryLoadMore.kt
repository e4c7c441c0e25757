/*
 * Packages the shared loadMore call as a no-argument function that captures the scope, the paging
 * state, the context and the history list.
 */
package com.example.hutaoappv1.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class BbsHistoryLoadMore(
    private val scope: CoroutineScope,
    private val isLoadingMore: MutableState<Boolean>,
    private val currentPage: MutableIntState,
    private val totalPages: MutableIntState,
    private val context: Context,
    private val historyList: MutableState<List<BbsHistoryItem>>,
) : () -> Unit {
    override fun invoke() {
        // The state holders themselves are passed, so each call sees the current page and list.
        loadMore(scope, isLoadingMore, currentPage, totalPages, context, historyList)
    }
}
