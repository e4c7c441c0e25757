/*
 * Packages the shared loadMore call as a no-argument function that a list can call. It captures
 * the coroutine scope, the loading and paging state, the context, the selected asset type and the
 * log list.
 */
package com.example.hutaoappv1.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class BbsGrowthLoadMore(
    private val scope: CoroutineScope,
    private val isLoadingMore: MutableState<Boolean>,
    private val currentPage: MutableIntState,
    private val totalPages: MutableIntState,
    private val context: Context,
    private val selectedAssetType: MutableIntState,
    private val logs: MutableState<List<BbsAssetLogItem>>,
) : () -> Unit {
    override fun invoke() {
        // The state holders are passed rather than their values, so loadMore reads the state as it
        // is when invoked.
        loadMore(scope, isLoadingMore, currentPage, totalPages, context, selectedAssetType, logs)
    }
}
