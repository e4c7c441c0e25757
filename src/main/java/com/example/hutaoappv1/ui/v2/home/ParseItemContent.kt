/*
 * Builds the item content for a lazy list of search results. Each index shows a result card that
 * parses its item on click. When the selected source's last loaded item is shown, the next page of
 * that source is requested.
 */
package com.example.hutaoappv1.ui.v2.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusManager
import com.example.hutaoappv1.data.model.SourceSearchState
import com.example.hutaoappv1.data.model.UnifiedSearchItem
import com.example.hutaoappv1.ui.screens.ParseViewModel

internal fun parseItemContent(
    items: List<UnifiedSearchItem>,
    colors: HomeV2Colors,
    parseViewModel: ParseViewModel,
    focusManager: FocusManager,
    currentSourceState: SourceSearchState
): @Composable LazyItemScope.(Int) -> Unit = { index ->
    val result = items[index]
    val isParsingThis = parseViewModel.isParsingSourceItem(result)
    val onClick = remember(focusManager, parseViewModel, result) {
        {
            focusManager.clearFocus()
            parseViewModel.parseSourceItem(result)
        }
    }
    ParseResultCardV2(
        colors,
        result,
        isParsingThis,
        onClick
    )
    // Reaching the last loaded item of the source triggers loading its next page
    if (index == currentSourceState.items.lastIndex && currentSourceState.hasMore) {
        val page = currentSourceState.currentPage
        // Because the effect is keyed on the current page, it runs once per page. Recomposing on
        // the same page does not repeat the request, but after currentPage changes, showing the
        // last item launches the next load.
        LaunchedEffect(page) {
            parseViewModel.loadMoreForSource(parseViewModel.selectedSource)
        }
    }
}
