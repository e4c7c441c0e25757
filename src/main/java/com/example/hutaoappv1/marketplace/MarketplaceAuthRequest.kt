package com.example.hutaoappv1.marketplace

/**
 * 基础请求参数（需鉴权）
 */
data class MarketplaceAuthRequest(
    val token: String,
    val merchant_id: Int,
    val site_id: Int
)
