/*
 * One image link of a goods item with an integer sort value, defaulting to an empty link and zero.
 */
package com.example.hutaoappv1.marketplace

data class MarketplaceGoodsImage(
    val image_url: String = "",
    val sort: Int = 0
)
