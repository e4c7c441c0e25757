/*
 * Callback bound to one order that opens its detail by passing that order's id.
 */
package com.example.hutaoappv1.ui.screens.marketplace

import com.example.hutaoappv1.marketplace.MarketplaceOrderSummary

class OpenOrderDetailAction(
    private val onOpenOrderDetail: (String) -> Unit,
    private val order: MarketplaceOrderSummary,
) : () -> Unit {
    override fun invoke() = onOpenOrderDetail(order.order_id)
}
