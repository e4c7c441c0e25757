/*
 * Data class, so equality and hashing compare code, title and content together.
 */
package com.example.hutaoappv1.ui.screens.marketplace

internal data class MarketplaceCardStockInfo(
    val code: String,
    val title: String,
    val content: String
)
