/*
 * Immutable state for the orders list: selected tab, fetched summaries, separate loading,
 * refreshing and load-more flags, paging position and error text.
 */
package com.example.hutaoappv1.ui.screens.marketplace

import com.example.hutaoappv1.marketplace.MarketplaceOrderSummary

/**
 * Defaults start on tab 0 and page 1, with hasMore true and refreshSuccessEventId 0.
 */
data class MarketplaceOrdersUiState(
    val selectedTabIndex: Int = 0,
    val orders: List<MarketplaceOrderSummary> = emptyList(),
    val isLoading: Boolean = false,
    val isRefreshing: Boolean = false,
    val isLoadingMore: Boolean = false,
    val errorMessage: String? = null,
    val page: Int = 1,
    val hasMore: Boolean = true,
    val refreshSuccessEventId: Long = 0L,
)
