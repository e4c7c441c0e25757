/*
 * Adapts a caller's (index, item) key function to the index-only form a lazy list needs. It looks
 * up each ranking item in the captured list.
 */
package com.example.hutaoappv1.ui.v2.home

import com.example.hutaoappv1.data.model.RankingDisplayItem

private class RankingItemKey(
    private val key: ((Int, RankingDisplayItem) -> Any),
    private val items: List<RankingDisplayItem>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(index, items[index])
    }
}
