/*
 * Draws one ranking row with its rank and a click callback bound to that item. It asks for the
 * next page when the last row of allItems appears and hasMore is true.
 */
package com.example.hutaoappv1.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import com.example.hutaoappv1.data.model.RankItem
import kotlinx.coroutines.CoroutineScope

internal class RankingListItemContent(
    private val items: List<RankItem>,
    private val onItemClick: (RankItem) -> Unit,
    private val allItems: List<RankItem>,
    private val hasMore: Boolean,
    private val onLoadMore: () -> Unit
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        val item = items[index]
        val rankPosition = item.rankPosition
        // Binds the item so the row gets a no-argument click lambda.
        val localOnItemClick = remember(onItemClick, item) {
            { onItemClick(item) }
        }
        RankingNovelItem(
            rank = rankPosition,
            item = item,
            onClick = localOnItemClick,
        )
        // 显示到最后一项且还有更多数据时加载下一页
        val isLastItem = index == allItems.lastIndex
        if (isLastItem && hasMore) {
            val loadMoreEffectLambda: suspend CoroutineScope.() -> Unit = remember(onLoadMore) {
                { onLoadMore() }
            }
            // Keyed on Unit, so onLoadMore runs once each time this last row enters composition,
            // not on every recomposition.
            LaunchedEffect(Unit, loadMoreEffectLambda)
        }
    }
}
