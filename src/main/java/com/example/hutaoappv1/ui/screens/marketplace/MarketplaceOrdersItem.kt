/*
 * Emits one card per order into a lazy list, each followed by a 12 dp gap, and asks the view model
 * for the next page when the final loaded order is composed, unless no more pages exist or a load
 * is already running.
 */
package com.example.hutaoappv1.ui.screens.marketplace

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.example.hutaoappv1.marketplace.MarketplaceOrderSummary

internal fun LazyListScope.marketplaceOrdersItem(
    items: List<MarketplaceOrderSummary>,
    state: MarketplaceOrdersUiState,
    viewModel: MarketplaceViewModel,
    onOpenOrderDetail: (MarketplaceOrderSummary) -> Unit
) {
    itemsIndexed(
        items = items
    ) { index, order ->
        // Request the next page once the last loaded order is shown
        if (
            index == state.orders.lastIndex &&
            state.hasMore &&
            !state.isLoadingMore
        ) {
            // Keyed on the loaded count, so recomposing the same last row does not ask again.
            LaunchedEffect(state.orders.size) {
                viewModel.loadMoreOrders()
            }
        }

        // Remembered per order and callback, so the card gets the same lambda across
        // recompositions.
        val onOrderClick: () -> Unit =
            remember(onOpenOrderDetail, order) { { onOpenOrderDetail(order) } }
        MarketplaceOrderCard(
            order = order,
            onClick = onOrderClick
        )

        Spacer(Modifier.height(12.dp))
    }
}
