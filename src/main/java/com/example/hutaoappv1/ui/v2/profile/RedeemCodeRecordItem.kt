/*
 * Renders one lazy-list row by taking the log item at index and passing it to
 * RedeemCodeV2RecordRow.
 */
package com.example.hutaoappv1.ui.v2.profile

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.example.hutaoappv1.marketplace.RedeemCodeLogItem

@Composable
private fun LazyItemScope.RedeemCodeRecordItem(items: List<RedeemCodeLogItem>, index: Int) {
    // index must lie within items, or the lookup throws before anything is drawn.
    RedeemCodeV2RecordRow(items[index])
}
