/*
 * Immutable state for one order's detail view: its id, loaded order, loading flag and error text.
 */
package com.example.hutaoappv1.ui.screens.marketplace

import com.example.hutaoappv1.marketplace.MarketplaceOrderDetail

data class MarketplaceOrderDetailUiState(
    val orderId: String? = null,
    val order: MarketplaceOrderDetail? = null,
    val isLoading: Boolean = false,
    val errorMessage: String? = null,
)
