/*
 * Names one goods item by merchant, site and goods id, with no defaults, so all three must be
 * given.
 */
package com.example.hutaoappv1.marketplace

data class MarketplaceGoodsDetailRequest(
    val merchant_id: Int,
    val site_id: Int,
    val goods_id: Long
)
