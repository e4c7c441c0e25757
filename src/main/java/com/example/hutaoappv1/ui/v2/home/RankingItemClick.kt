/*
 * A click callback bound to one ranking item. When invoked with no arguments, it passes that item
 * to the supplied handler.
 */
package com.example.hutaoappv1.ui.v2.home

import com.example.hutaoappv1.data.model.RankingDisplayItem

private class RankingItemClick(
    private val onItemClick: (RankingDisplayItem) -> Unit,
    private val item: RankingDisplayItem
) : Function0<Unit> {
    override fun invoke() {
        onItemClick(item)
    }
}
