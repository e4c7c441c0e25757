/*
 * Paging counts default to page 1, size 20, zero totals.
 */
package com.example.hutaoappv1.marketplace

data class MarketplacePagination(
    val page: Int = 1,
    val pagesize: Int = 20,
    val total: Int = 0,
    val total_pages: Int = 0
)
