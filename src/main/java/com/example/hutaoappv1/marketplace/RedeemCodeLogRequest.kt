/*
 * Query parameters for paging redeem-code logs, defaulting to page 1 of 20.
 */
package com.example.hutaoappv1.marketplace

data class RedeemCodeLogRequest(
    val token: String,
    val page: Int = 1,
    val page_size: Int = 20,
    val use_status: Int = -1
)
