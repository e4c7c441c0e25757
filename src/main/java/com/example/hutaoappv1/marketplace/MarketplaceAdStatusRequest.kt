package com.example.hutaoappv1.marketplace

/**
 * 获取广告状态请求
 */
data class MarketplaceAdStatusRequest(
    val token: String,
    val merchant_id: Int,
    val site_id: Int,
    val guanggaoid: String
)
