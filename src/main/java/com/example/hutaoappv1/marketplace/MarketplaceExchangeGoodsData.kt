/*
 * Carries a goods exchange result: order, price, remaining points and delivery details.
 */
package com.example.hutaoappv1.marketplace

import com.google.gson.JsonElement

/**
 * Every field has a default, and delivery_content stays an unparsed JSON tree.
 */
data class MarketplaceExchangeGoodsData(
    val order_id: String = "",
    val goods_name: String = "",
    val total_price: Int = 0,
    val remaining_points: Int = 0,
    val delivery_type: Int = 0,
    val delivery_content: JsonElement? = null,
    val order_status: Int = 0
)
