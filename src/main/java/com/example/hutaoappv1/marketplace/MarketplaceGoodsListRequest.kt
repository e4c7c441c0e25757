/*
 * Asks for a page of goods for one merchant and site; category 0, page 1 and limit 10 apply when
 * omitted.
 */
package com.example.hutaoappv1.marketplace

data class MarketplaceGoodsListRequest(
    val merchant_id: Int,
    val site_id: Int,
    val category_id: Int = 0,
    val page: Int = 1,
    val limit: Int = 10
)
