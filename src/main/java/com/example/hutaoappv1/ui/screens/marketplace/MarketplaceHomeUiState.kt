/*
 * Holds, as one immutable value, what the marketplace home screen shows: the star balance,
 * categories, the goods list, and its paging and loading flags.
 */
package com.example.hutaoappv1.ui.screens.marketplace

import com.example.hutaoappv1.marketplace.MarketplaceCategory
import com.example.hutaoappv1.marketplace.MarketplaceGoodsSummary

/**
 * With no arguments it starts at page 1 with hasMore true, category id 0 and no goods.
 */
data class MarketplaceHomeUiState(
    val starBalance: Int = 0,
    val categories: List<MarketplaceCategory> = emptyList(),
    val selectedCategoryId: Int = 0,
    val goods: List<MarketplaceGoodsSummary> = emptyList(),
    val isLoading: Boolean = false,
    val isRefreshing: Boolean = false,
    val isLoadingMore: Boolean = false,
    val errorMessage: String? = null,
    val page: Int = 1,
    val hasMore: Boolean = true,
    val refreshSuccessEventId: Long = 0L,
)
