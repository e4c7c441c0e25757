/*
 * An index-only key function that always returns null. It still reads items[index], so an index
 * outside the list throws.
 */
package com.example.hutaoappv1.ui.v2.home

import com.example.hutaoappv1.data.model.UnifiedSearchItem

private class ParseNullKey(
    private val items: List<UnifiedSearchItem>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
