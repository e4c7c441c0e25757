/*
 * Renders one row of a lazy list by looking up the item at the given index and drawing its
 * asset-log card.
 */
package com.example.hutaoappv1.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class BbsGrowthItemContent(
    private val items: List<BbsAssetLogItem>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // An index outside items throws IndexOutOfBoundsException.
        val item = items[index]
        AssetLogCard(item)
    }
}
