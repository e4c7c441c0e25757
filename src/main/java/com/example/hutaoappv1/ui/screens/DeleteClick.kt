/*
 * Bundles one history item with the haptic handle, coroutine scope, context, preferences, Gson and
 * the shared list, deleting-key and revealed-id states into a no-argument callback that can be
 * cached and run later.
 */
package com.example.hutaoappv1.ui.screens

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.hapticfeedback.HapticFeedback
import com.google.gson.Gson
import kotlinx.coroutines.CoroutineScope

// 删除单条阅读记录
internal class DeleteClick(
    private val item: ReadHistoryItem,
    private val haptic: HapticFeedback,
    private val scope: CoroutineScope,
    private val deletingKeysState: MutableState<Set<String>>,
    private val context: Context,
    private val prefs: SharedPreferences,
    private val gson: Gson,
    private val historyListState: MutableState<List<ReadHistoryItem>>,
    private val revealedArticleIdState: MutableIntState
) : () -> Unit {
    override fun invoke() {
        // The state holders themselves are passed, not their current values, so deleteSingle gets
        // the state as it is when the callback runs.
        deleteSingle(
            haptic,
            scope,
            deletingKeysState,
            context,
            prefs,
            gson,
            historyListState,
            revealedArticleIdState,
            item
        )
    }
}
