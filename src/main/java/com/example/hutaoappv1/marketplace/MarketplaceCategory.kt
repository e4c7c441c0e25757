/*
 * Describes one category node whose children hold the same type, so categories nest into a tree of
 * any depth.
 */
package com.example.hutaoappv1.marketplace

data class MarketplaceCategory(
    val id: Int = 0,
    val category_name: String = "",
    val parent_id: Int = 0,
    val category_icon: String = "",
    val category_desc: String = "",
    val sort: Int = 0,
    val children: List<MarketplaceCategory> = emptyList()
)
