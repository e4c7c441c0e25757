/*
 * Paged points-log query; spells page_size, unlike pagesize in the orders request.
 */
package com.example.hutaoappv1.marketplace

data class MarketplacePointsLogRequest(
    val token: String,
    val merchant_id: Int,
    val site_id: Int,
    val page: Int = 1,
    val page_size: Int = 20,
    val change_type: Int = 0
)
