/*
 * Renders one ranking row with a divider below it inside a lazy list, and asks for the next page
 * once the last loaded row is composed. An item lambda calls the instance with its index.
 */
package com.example.hutaoappv1.ui.v2.home

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.ui.unit.dp

import com.example.hutaoappv1.data.model.RankingDisplayItem

internal class RankingListItemContent(
    private val items: List<RankingDisplayItem>,
    private val colors: HomeV2Colors,
    private val onItemClick: (RankingDisplayItem?) -> Unit,
    private val state: RankingV2ViewModel.ListState,
    private val onLoadMore: () -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must be within items, or this throws.
        val item = items[index]
        // Keyed on the callback and the item, so the same click lambda is reused across
        // recompositions and RankingRowV2 can skip.
        val onClick = remember(onItemClick, item) {
            {
                onItemClick.invoke(item)
            }
        }
        RankingRowV2(
            colors = colors,
            item = item,
            onClick = onClick
        )
        HorizontalDivider(
            modifier = Modifier.padding(start = 65.dp),
            color = colors.primaryText.copy(
                alpha = 0.12f
            )
        )
        // Reaching the last loaded row requests the next page.
        if (index == state.items.lastIndex && state.hasMore) {
            // Runs once while this row stays composed; the check reads state.items, not items, so
            // both must share indices. With 20 rows and hasMore true, index 19 calls onLoadMore.
            LaunchedEffect(Unit) { onLoadMore.invoke() }
        }
    }
}
