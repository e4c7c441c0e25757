/*
 * One page of goods summaries with the total count, page number and page size; the defaults give
 * page 1 of size 10 with no items.
 */
package com.example.hutaoappv1.marketplace

data class MarketplaceGoodsListData(
    val total: Int = 0,
    val page: Int = 1,
    val limit: Int = 10,
    val list: List<MarketplaceGoodsSummary> = emptyList()
)
