/*
 * Serves as a lazy list item body: each call maps an index to its merge detail item and draws that
 * item's row.
 */
package com.example.hutaoappv1.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.example.hutaoappv1.im.repository.ImMergeDetailItem
import kotlin.jvm.internal.Lambda

// Renders one row of a merged-message detail list.
class MergeDetailContent(
    private val items: List<ImMergeDetailItem>,
) : Lambda<Unit>(4), @Composable LazyItemScope.(Int) -> Unit {

    @Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // The index must be within items, or the lookup throws.
        val item: ImMergeDetailItem = items[index]
        MergeDetailRow(item)
    }
}
