/*
 * Suspending wrapper that asks the view model to load the next page of orders.
 */
package com.example.hutaoappv1.ui.screens.marketplace

import kotlinx.coroutines.CoroutineScope

class LoadMoreOrdersAction(private val viewModel: MarketplaceViewModel) {
    suspend operator fun invoke(scope: CoroutineScope) = viewModel.loadMoreOrders()
}
