/*
 * Pairs one goods detail with its recent buyers; every field has a default, so a no-argument
 * instance holds an empty detail and no buyers.
 */
package com.example.hutaoappv1.marketplace

data class MarketplaceGoodsDetailData(
    val goods: MarketplaceGoodsDetail = MarketplaceGoodsDetail(),
    val recent_buyers: List<MarketplaceRecentBuyer> = emptyList()
)
