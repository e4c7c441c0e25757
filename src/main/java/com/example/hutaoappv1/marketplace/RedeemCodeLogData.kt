/*
 * Holds one page of redeem code log entries; the defaults describe an empty first page of 20.
 */
package com.example.hutaoappv1.marketplace

data class RedeemCodeLogData(
    val total: Int = 0,
    val page: Int = 1,
    val page_size: Int = 20,
    val use_status: Int = -1,
    val total_pages: Int = 0,
    val list: List<RedeemCodeLogItem> = emptyList()
)
