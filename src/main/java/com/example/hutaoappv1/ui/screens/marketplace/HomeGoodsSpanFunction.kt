/*
 * Adapts a span function that takes scope, index and item into the index-only span callback a lazy
 * grid expects, looking the item up by index.
 */
package com.example.hutaoappv1.ui.screens.marketplace

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

class HomeGoodsSpanFunction(
    private val span: (LazyGridItemSpanScope, Int, Any?) -> GridItemSpan,
    private val items: List<Any?>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan =
        span(scope, index, items[index])
}
