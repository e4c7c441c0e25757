/*
 * Pairs one page of order summaries with its pagination; both default empty.
 */
package com.example.hutaoappv1.marketplace

data class MarketplaceOrdersData(
    val list: List<MarketplaceOrderSummary> = emptyList(),
    val pagination: MarketplacePagination = MarketplacePagination(),
)
