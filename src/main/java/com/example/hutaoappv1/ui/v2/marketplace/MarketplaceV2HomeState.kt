/*
 * Describes the marketplace home screen as one immutable value: star balance, categories, a paged
 * goods list and loading flags.
 */
package com.example.hutaoappv1.ui.v2.marketplace

import com.example.hutaoappv1.data.model.UserSession
import com.example.hutaoappv1.marketplace.MarketplaceCategory
import com.example.hutaoappv1.marketplace.MarketplaceGoodsSummary

/**
 * The starBalance default is read from UserSession each time an instance is built without that
 * argument, so it takes the session's points at that moment. Paging defaults to page 1 with
 * hasMore true.
 */
data class MarketplaceV2HomeState(
    val starBalance: Int = UserSession.userInfo.points,
    val categories: List<MarketplaceCategory> = emptyList(),
    val selectedCategoryId: Int = 0,
    val goods: List<MarketplaceGoodsSummary> = emptyList(),
    val saleStartDeadlines: Map<Long, Long> = emptyMap(),
    val isLoading: Boolean = false,
    val isRefreshing: Boolean = false,
    val isLoadingMore: Boolean = false,
    val errorMessage: String? = null,
    val page: Int = 1,
    val hasMore: Boolean = true,
    val refreshSuccessEventId: Long = 0L
)
