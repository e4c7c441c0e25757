/*
 * Single points-log entry; each field defaults to empty text or zero.
 */
package com.example.hutaoappv1.marketplace

data class MarketplacePointsLogItem(
    val title: String = "",
    val points_delta: Int = 0,
    val change_type: Int = 0,
    val createtime: String = ""
)
