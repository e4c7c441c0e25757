/*
 * Renders one read-history row in a lazy list. The row's content fades in, and once its key
 * appears in the shared deleting set it shrinks and fades out. A divider is drawn after the
 * content. The class only holds shared states and dependencies and forwards them to
 * ReadHistoryItemContent. The row itself reads deletingKeys to decide visibility and isBatchMode
 * to decide the divider's indent.
 */
package com.example.hutaoappv1.ui.screens

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.currentComposer
import androidx.compose.ui.Modifier
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.unit.dp
import com.example.hutaoappv1.ui.theme.HutaoAppColors
import com.google.gson.Gson
import kotlinx.coroutines.CoroutineScope

/** 列表项渲染：删除中的项以收起+淡出动画隐藏，下方带分隔线 */
internal class ReadHistoryItemRow(
    private val items: List<ReadHistoryItem>,
    private val colors: HutaoAppColors,
    private val deletingKeys: MutableState<Set<String>>,
    private val haptic: HapticFeedback,
    private val coroutineScope: CoroutineScope,
    private val context: Context,
    private val prefs: SharedPreferences,
    private val gson: Gson,
    private val onNavigateToReader: (bookId: Int, articleId: Int, bookTitle: String) -> Unit,
    private val isBatchMode: MutableState<Boolean>,
    private val selectedKeys: MutableState<Set<String>>,
    private val revealedArticleId: MutableIntState,
    private val historyList: MutableState<List<ReadHistoryItem>>
) {

    /**
     * Called once per list index; the index must be within items, or the lookup throws.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        // uniqueKey is the identity checked against deletingKeys.
        val key = item.uniqueKey
        // Reading the state here means the row recomposes whenever a new deleting set is assigned.
        val isDeleting = deletingKeys.value.contains(key)

        // Only the content is animated; the divider below sits outside this block, so it stays
        // after the row collapses.
        AnimatedVisibility(
            visible = !isDeleting,
            enter = fadeIn(),
            exit = shrinkVertically() + fadeOut()
        ) {
            // Receives the same shared states this row was built with, with the visibility scope
            // as receiver.
            ReadHistoryItemContent(
                item = item,
                haptic = haptic,
                scope = coroutineScope,
                context = context,
                prefs = prefs,
                gson = gson,
                onNavigateToReader = onNavigateToReader,
                isBatchModeState = isBatchMode,
                selectedKeysState = selectedKeys,
                revealedArticleIdState = revealedArticleId,
                deletingKeysState = deletingKeys,
                historyListState = historyList
            ).invoke(this, currentComposer, 0)
        }
        // Start inset follows batch mode, 56 dp when on and 16 dp otherwise.
        HorizontalDivider(
            modifier = Modifier.padding(start = if (isBatchMode.value) 56.dp else 16.dp),
            thickness = 0.5.dp,
            color = colors.divider
        )
    }
}
