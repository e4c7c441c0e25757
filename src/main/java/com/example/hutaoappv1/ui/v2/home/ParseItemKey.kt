/*
 * Adapts a caller's (index, item) key function to the index-only form a lazy list needs. It looks
 * up each item in the captured list.
 */
package com.example.hutaoappv1.ui.v2.home

import com.example.hutaoappv1.data.model.UnifiedSearchItem

private class ParseItemKey(
    private val key: ((Int, UnifiedSearchItem) -> Any),
    private val items: List<UnifiedSearchItem>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(index, items[index])
    }
}
