/*
 * Wraps a list of categories; building it without arguments gives an empty list.
 */
package com.example.hutaoappv1.marketplace

data class MarketplaceCategoriesData(
    val categories: List<MarketplaceCategory> = emptyList()
)
