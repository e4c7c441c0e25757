/*
 * Adapts a span function that needs the item into the grid's index-based span callback by looking
 * up the item at that index, so the index must lie within items.
 */
package com.example.hutaoappv1.ui.v2.marketplace

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

internal class GoodsSpanProvider(
    private val span: (LazyGridItemSpanScope, Int, Any?) -> GridItemSpan,
    private val items: List<Any?>
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(
        scope: LazyGridItemSpanScope,
        index: Int
    ): GridItemSpan =
        span(
            scope,
            index,
            items[index]
        )
}
