/*
 * Turns an item-based span lambda into the index-based form a lazy grid span callback uses.
 */
package com.example.hutaoappv1.ui.screens.messages

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

internal class EmojiGridSpan(
    private val span: (LazyGridItemSpanScope, Any?) -> GridItemSpan,
    private val items: List<Any?>
) : Function2<LazyGridItemSpanScope, Int, GridItemSpan> {
    /**
     * The scope is passed through unchanged; an index outside the list throws.
     */
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan = span(scope, items[index])
}
