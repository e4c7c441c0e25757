/*
 * Renders one row of a merged-message detail list, picked by index and drawn by
 * MessagesMergeDetailRow.
 */
package com.example.hutaoappv1.ui.screens.messages

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.example.hutaoappv1.im.repository.ImMergeDetailItem

@Composable
internal fun MergeDetailItemContent(
    items: List<ImMergeDetailItem>,
    scope: LazyItemScope,
    index: Int,
) {
    // An index outside items throws IndexOutOfBoundsException.
    val item = items[index]
    MessagesMergeDetailRow(item = item)
}
