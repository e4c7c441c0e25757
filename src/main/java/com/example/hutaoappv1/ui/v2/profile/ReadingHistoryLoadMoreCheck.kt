/*
 * Gates paging of the reading history. When the bottom-reached state is true, it passes all
 * paging, loading and storage state to loadMoreReadingHistory, which does the actual loading. When
 * the state is false, nothing is called.
 */
package com.example.hutaoappv1.ui.v2.profile

import android.content.SharedPreferences
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.google.gson.Gson
import kotlinx.coroutines.CoroutineScope

internal fun readingHistoryLoadMoreCheck(
    reachBottom: State<Boolean>,
    scope: CoroutineScope,
    isLoadingMore: MutableState<Boolean>,
    currentPage: MutableIntState,
    totalPages: MutableIntState,
    prefs: SharedPreferences,
    gson: Gson,
    historyList: MutableState<List<ReadHistoryV2Item>>
) {
    // Reads reachBottom once per call, so the check has to run again each time that state changes.
    if (!reachBottom.value) return

    loadMoreReadingHistory(
        scope = scope,
        isLoadingMore = isLoadingMore,
        currentPage = currentPage,
        totalPages = totalPages,
        prefs = prefs,
        gson = gson,
        historyList = historyList
    )
}
