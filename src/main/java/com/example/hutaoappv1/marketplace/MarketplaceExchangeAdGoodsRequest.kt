/*
 * Request payload carrying a token with merchant, site and goods ids; syspt defaults to 1.
 */
package com.example.hutaoappv1.marketplace

data class MarketplaceExchangeAdGoodsRequest(
    val token: String,
    val merchant_id: Int,
    val site_id: Int,
    val goods_id: Long,
    val syspt: Int = 1
)
