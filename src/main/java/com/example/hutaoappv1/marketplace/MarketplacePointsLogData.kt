/*
 * One page of points-log entries with paging counts; every field defaults, list empty.
 */
package com.example.hutaoappv1.marketplace

data class MarketplacePointsLogData(
    val total: Int = 0,
    val page: Int = 1,
    val page_size: Int = 20,
    val change_type: Int = 0,
    val total_pages: Int = 0,
    val list: List<MarketplacePointsLogItem> = emptyList()
)
