/*
 * Parameters for a goods exchange request.
 */
package com.example.hutaoappv1.marketplace

/**
 * Quantity defaults to 1 and the remark to empty.
 */
data class MarketplaceExchangeGoodsRequest(
    val token: String,
    val merchant_id: Int,
    val site_id: Int,
    val goods_id: Long,
    val quantity: Int = 1,
    val user_remark: String = ""
)
