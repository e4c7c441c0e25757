/*
 * Draws one grid cell as a goods card and opens that goods' detail on tap. When the last goods
 * cell shows, more pages exist and none is loading, it asks the view model for the next page. The
 * card's unlock flag comes from the goods' sale start deadline and the shared current time.
 */
package com.example.hutaoappv1.ui.v2.marketplace

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableLongState

import com.example.hutaoappv1.marketplace.MarketplaceGoodsSummary

internal class GoodsItemContent(
    private val items: List<Any?>,
    private val state: MarketplaceV2HomeState,
    private val viewModel: MarketplaceV2ViewModel,
    private val onOpenDetail: (Long) -> Unit,
    private val nowMillis: MutableLongState
) {
    @Composable
    operator fun invoke(itemScope: LazyGridItemScope, index: Int) {
        // The item must be a non-null goods summary, or this cast throws.
        val goods = items[index] as MarketplaceGoodsSummary
        if (
            index == state.goods.lastIndex &&
            state.hasMore &&
            !state.isLoadingMore
        ) {
            // Keyed on the goods count, so the load runs once per list length and can run again
            // after new goods arrive.
            LaunchedEffect(
                state.goods.size
            ) {
                viewModel.loadMoreGoods()
            }
        }
        val deadline =
            state.saleStartDeadlines[goods.goods_id]
        val canUnlockSellableGoods =
            MarketplaceV2SaleUnlocking.isLocallyUnlocked(
                goods,
                deadline,
                nowMillis.longValue
            )
        MarketplaceV2GoodsCard(
            goods,
            canUnlockSellableGoods,
            {
                onOpenDetail(
                    goods.goods_id
                )
            }
        )
    }
}
