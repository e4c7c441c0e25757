/*
 * Describes everything one marketplace goods detail screen shows as one immutable value. This
 * covers the loaded goods and recent buyers, plus loading, exchange, ad-flow and sale-start
 * countdown flags.
 */
package com.example.hutaoappv1.ui.v2.marketplace

import com.example.hutaoappv1.marketplace.MarketplaceGoodsDetail
import com.example.hutaoappv1.marketplace.MarketplaceRecentBuyer

/**
 * Every field has a default, so the bare constructor gives an empty, idle screen with the ad flow
 * at IDLE. Being a data class, it is changed through copy, which leaves earlier snapshots
 * untouched.
 */
data class MarketplaceV2DetailState(
    val goodsId: Long? = null,
    val goods: MarketplaceGoodsDetail? = null,
    val recentBuyers: List<MarketplaceRecentBuyer> = emptyList(),
    val isLoading: Boolean = false,
    val isRefreshing: Boolean = false,
    val errorMessage: String? = null,
    val selectedTab: Int = 0,
    val isExchanging: Boolean = false,
    val adFlowState: MarketplaceV2AdFlowState = MarketplaceV2AdFlowState.IDLE,
    val pendingAdGuanggaoId: String? = null,
    val adLaunchEventId: Long = 0L,
    val adMessage: String? = null,
    val saleStartDeadline: Long? = null,
    val countdownSeconds: Int = 0,
    val hasLocallyUnlockedSaleStart: Boolean = false,
    val refreshSuccessEventId: Long = 0L
)
