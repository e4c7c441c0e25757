/*
 * Holds the UI state for a paged points-log screen: balance, type filter, entries, loading flags,
 * error text and page cursor.
 */
package com.example.hutaoappv1.ui.v2.marketplace

import com.example.hutaoappv1.data.model.UserSession
import com.example.hutaoappv1.marketplace.MarketplacePointsLogItem

/**
 * The points default reads the session balance when an instance is built, and copy() keeps the
 * existing value.
 */
data class MarketplaceV2PointsState(
    val points: Int = UserSession.userInfo.points,
    val totalRecords: Int = 0,
    val selectedChangeType: Int = 0,
    val logs: List<MarketplacePointsLogItem> = emptyList(),
    val isLoading: Boolean = false,
    val isRefreshing: Boolean = false,
    val isLoadingMore: Boolean = false,
    val errorMessage: String? = null,
    val page: Int = 1,
    val hasMore: Boolean = true
)
