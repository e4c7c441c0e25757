/*
 * Paged orders query: page starts at 1, pagesize 20, order_status optional.
 */
package com.example.hutaoappv1.marketplace

data class MarketplaceOrdersRequest(
    val token: String,
    val merchant_id: Int,
    val site_id: Int,
    val page: Int = 1,
    val pagesize: Int = 20,
    val order_status: Int? = null
)
