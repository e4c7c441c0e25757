/*
 * Holds a paged redeem-code log list's state: status filter, loaded items, three loading flags, an
 * error message and page counters.
 */
package com.example.hutaoappv1.ui.v2.profile

import com.example.hutaoappv1.marketplace.RedeemCodeLogItem

/**
 * By default the status is -1, the list is on page 1 of 1, and nothing is loaded.
 */
data class RedeemCodeV2RecordState(
    val selectedUseStatus: Int = -1,
    val items: List<RedeemCodeLogItem> = emptyList(),
    val isLoadingInitial: Boolean = false,
    val isRefreshing: Boolean = false,
    val isLoadingMore: Boolean = false,
    val errorMessage: String? = null,
    val page: Int = 1,
    val totalPages: Int = 1
)
