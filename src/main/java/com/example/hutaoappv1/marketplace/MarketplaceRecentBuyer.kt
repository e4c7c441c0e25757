/*
 * Buyer with avatar, nickname and buy time, all defaulting to empty strings.
 */
package com.example.hutaoappv1.marketplace

data class MarketplaceRecentBuyer(
    val avatar: String = "",
    val nickname: String = "",
    val buy_time: String = ""
)
