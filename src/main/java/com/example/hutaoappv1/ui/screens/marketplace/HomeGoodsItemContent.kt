/*
 * Renders one cell of the home goods grid. It puts the summary at its index into a goods card with
 * the star balance, and a click opens that goods id.
 */
package com.example.hutaoappv1.ui.screens.marketplace

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect

import com.example.hutaoappv1.marketplace.MarketplaceGoodsSummary

class HomeGoodsItemContent(
    private val items: List<MarketplaceGoodsSummary>,
    private val state: MarketplaceHomeUiState,
    private val viewModel: MarketplaceViewModel,
    private val onOpenDetail: (Long) -> Unit,
) {
    @Composable
    operator fun invoke(
        scope: LazyGridItemScope,
        index: Int,
    ) {
        val summary = items[index]
        // Reaching the last loaded item requests the next page
        if (index == state.goods.lastIndex && state.hasMore && !state.isLoadingMore) {
            val loadSize = state.goods.size
            // Keyed on the goods count, the load runs once per list size and can run again only
            // after a page grows the list.
            LaunchedEffect(loadSize) {
                viewModel.loadMoreGoods()
            }
        }
        val currentBalance = state.starBalance
        MarketplaceGoodsCard(summary, currentBalance, { onOpenDetail(summary.goods_id) })
    }
}
