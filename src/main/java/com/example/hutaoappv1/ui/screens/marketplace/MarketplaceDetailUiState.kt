/*
 * Holds, as one immutable value, what the marketplace goods detail screen shows: the goods, recent
 * buyers, loading and error flags, the selected tab, and exchange and ad state.
 */
package com.example.hutaoappv1.ui.screens.marketplace

import com.example.hutaoappv1.marketplace.MarketplaceGoodsDetail
import com.example.hutaoappv1.marketplace.MarketplaceRecentBuyer

/**
 * Every field has a default, so a call with no arguments gives the starting state: nothing loaded,
 * tab 0, ad flow IDLE and every event id 0.
 */
data class MarketplaceDetailUiState(
    val goodsId: Long? = null,
    val goods: MarketplaceGoodsDetail? = null,
    val recentBuyers: List<MarketplaceRecentBuyer> = emptyList(),
    val isLoading: Boolean = false,
    val isRefreshing: Boolean = false,
    val errorMessage: String? = null,
    val selectedTab: Int = 0,
    val isExchanging: Boolean = false,
    val adMessage: String? = null,
    val adFlowState: MarketplaceAdFlowState = MarketplaceAdFlowState.IDLE,
    val pendingAdGuanggaoId: String? = null,
    val adLaunchEventId: Long = 0L,
    val adSuccessCloseEventId: Long = 0L,
    val countdownSeconds: Int? = null,
    val refreshSuccessEventId: Long = 0L,
)
