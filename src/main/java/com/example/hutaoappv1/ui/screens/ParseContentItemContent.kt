/*
 * Draws one unified search result row in a lazy list, which calls invoke per index. When that row
 * is the last of the current source's results and more remain, it launches a paging effect keyed
 * on the current page.
 */
package com.example.hutaoappv1.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusManager
import com.example.hutaoappv1.data.model.SourceSearchState
import com.example.hutaoappv1.data.model.UnifiedSearchItem

internal class ParseContentItemContent(
    private val items: List<UnifiedSearchItem>,
    private val parseViewModel: ParseViewModel,
    private val focusManager: FocusManager,
    private val currentSourceState: SourceSearchState
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        val item = items[index]
        val isDisabled = parseViewModel.isParsingArticle
        // Remembered per item, so recomposition reuses the same parse action.
        val action = remember(focusManager, parseViewModel, item) {
            ClearFocusAndParse(focusManager, parseViewModel, item)
        }
        UnifiedSearchResultItem(
            item = item,
            onStartParse = action,
            isDisabled = isDisabled,
        )
        // 显示到最后一项且还有更多结果时，按当前页触发加载
        val isLastItem = index == currentSourceState.items.lastIndex
        if (isLastItem && currentSourceState.hasMore) {
            val page = currentSourceState.currentPage
            val effect = remember(parseViewModel) {
                ParseContentEffect(parseViewModel)
            }
            // Keyed on page, so the effect restarts only when the current page changes.
            LaunchedEffect(page, effect)
        }
    }
}
