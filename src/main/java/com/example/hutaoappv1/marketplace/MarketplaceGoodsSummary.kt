/*
 * Carries one goods item's summary as plain values, and flags such as is_hot are Int rather than
 * Boolean.
 */
package com.example.hutaoappv1.marketplace

/**
 * All properties have defaults, so a no-argument instance holds zeros, empty strings and a default
 * MarketplaceTimeRule.
 */
data class MarketplaceGoodsSummary(
    val goods_id: Long = 0L,
    val goods_name: String = "",
    val goods_subtitle: String = "",
    val goods_cover: String = "",
    val goods_type: Int = 0,
    val goods_type_text: String = "",
    val price_type: Int = 0,
    val price: Int = 0,
    val price_display: String = "",
    val stock_type: Int = 0,
    val remain_stock: Int = 0,
    val stock_status: String = "",
    val stock_text: String = "",
    val sale_count: Int = 0,
    val view_count: Int = 0,
    val is_hot: Int = 0,
    val is_new: Int = 0,
    val is_recommend: Int = 0,
    val limit_type: Int = 0,
    val limit_num: Int = 0,
    val time_rule: MarketplaceTimeRule = MarketplaceTimeRule()
)
