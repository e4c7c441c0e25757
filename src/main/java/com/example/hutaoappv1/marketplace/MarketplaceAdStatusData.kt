package com.example.hutaoappv1.marketplace

import com.google.gson.JsonElement
import com.google.gson.JsonObject

/**
 * 广告状态响应（data部分）
 */
data class MarketplaceAdStatusData(
    val guanggaoid: String = "",
    val status: Int = 0,
    val watch_status: Int = 0,
    val reward_status: Int = 0,
    val callbacktime: String? = null,
    val completetime: String? = null,
    val goods_info: JsonObject? = null,
    val reward_data: JsonElement? = null
)
