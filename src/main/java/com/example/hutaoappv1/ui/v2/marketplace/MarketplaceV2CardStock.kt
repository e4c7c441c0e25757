/*
 * Holds a marketplace card's code, title and content as three immutable strings, compared by
 * value.
 */
package com.example.hutaoappv1.ui.v2.marketplace

internal data class MarketplaceV2CardStock(
    val code: String,
    val title: String,
    val content: String
)
