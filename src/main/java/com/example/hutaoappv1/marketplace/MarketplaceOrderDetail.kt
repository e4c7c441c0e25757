/*
 * Holds one marketplace order as an immutable value. Numeric codes such as order_status, pay_type
 * and delivery_type sit beside companion *_text strings, and delivery_content and goods_current
 * stay as raw Gson JSON trees rather than typed models.
 */
package com.example.hutaoappv1.marketplace

import com.google.gson.JsonElement
import com.google.gson.JsonObject

/**
 * Every property has a default, so Kotlin also generates a no-argument constructor. Times for
 * steps that may not have happened yet (payment, delivery, completion, cancellation) are nullable,
 * and quantity defaults to 1 rather than 0.
 */
data class MarketplaceOrderDetail(
    val order_id: String = "",
    val uid: String = "",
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
    val delivery_content: JsonElement? = null,
    val delivery_status: Int = 0,
    val delivery_time: String? = null,
    val user_remark: String? = null,
    val admin_remark: String? = null,
    val ip: String = "",
    val ip_location: String = "",
    val createtime: String = "",
    val paytime: String? = null,
    val completetime: String? = null,
    val canceltime: String? = null,
    val price_text: String = "",
    val total_price_text: String = "",
    val order_status_text: String = "",
    val delivery_status_text: String = "",
    val delivery_type_text: String = "",
    val pay_type_text: String? = null,
    val createtime_text: String = "",
    val paytime_text: String? = null,
    val delivery_time_text: String? = null,
    val completetime_text: String? = null,
    val canceltime_text: String? = null,
    val delivery_logs: List<MarketplaceDeliveryLog> = emptyList(),
    val goods_current: JsonObject? = null
)
