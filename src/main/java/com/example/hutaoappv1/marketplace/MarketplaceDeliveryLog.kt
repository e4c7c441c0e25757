/*
 * Holds one delivery log entry, keeping the result as nullable raw text and nullable parsed JSON.
 */
package com.example.hutaoappv1.marketplace

import com.google.gson.JsonObject

data class MarketplaceDeliveryLog(
    val title: String = "",
    val content: String = "",
    val delivery_result: String? = null,
    val delivery_result_parsed: JsonObject? = null,
    val createtime: String? = null,
    val createtime_text: String? = null
)
