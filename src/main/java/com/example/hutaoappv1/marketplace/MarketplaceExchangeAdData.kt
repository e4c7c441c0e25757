/*
 * Describes an exchange ad; reward_config stays a generic JSON element, so its shape is not fixed.
 */
package com.example.hutaoappv1.marketplace

import com.google.gson.JsonElement

data class MarketplaceExchangeAdData(
    val guanggaoid: String = "",
    val goods_name: String = "",
    val watch_times: Int = 0,
    val reward_config: JsonElement? = null
)
