/*
 * Pairs a tab's display label with a nullable integer status value.
 */
package com.example.hutaoappv1.ui.screens.marketplace

data class MarketplaceOrderTab(
    val label: String,
    val status: Int?,
)
