/*
 * Groups the four values of an order detail request, and none of them has a default.
 */
package com.example.hutaoappv1.marketplace

data class MarketplaceOrderDetailRequest(
    val token: String,
    val merchant_id: Int,
    val site_id: Int,
    val order_id: String
)
