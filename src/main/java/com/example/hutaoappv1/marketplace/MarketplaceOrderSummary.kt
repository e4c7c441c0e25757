/*
 * Holds one marketplace order as plain values: raw codes, amounts and timestamps sit beside
 * matching *_text strings, and nothing here derives one field from another.
 */
package com.example.hutaoappv1.marketplace

/**
 * Every parameter has a default, so it builds with no arguments; quantity defaults to 1, and every
 * stage time except createtime may be null.
 */
data class MarketplaceOrderSummary(
    val order_id: String = "",
    val goods_id: Long = 0L,
    val goods_name: String = "",
    val goods_cover: String = "",
    val order_type: Int = 0,
    val pay_type: Int = 0,
    val price: Int = 0,
    val quantity: Int = 1,
    val total_price: Int = 0,
    val order_status: Int = 0,
    val delivery_type: Int = 0,
    val delivery_status: Int = 0,
    val delivery_time: String? = null,
    val createtime: String = "",
    val paytime: String? = null,
    val completetime: String? = null,
    val canceltime: String? = null,
    val price_text: String = "",
    val total_price_text: String = "",
    val order_status_text: String = "",
    val delivery_status_text: String = "",
    val pay_type_text: String? = null,
    val createtime_text: String = "",
    val paytime_text: String? = null,
    val delivery_time_text: String? = null,
    val completetime_text: String? = null,
    val canceltime_text: String? = null,
)
