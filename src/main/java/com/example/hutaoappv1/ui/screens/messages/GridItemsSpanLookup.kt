/*
 * Lets a lazy grid ask for an item's span by index: invoke reads items[index], passes it with the
 * span scope to span, and returns that GridItemSpan unchanged.
 */
package com.example.hutaoappv1.ui.screens.messages

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

internal class GridItemsSpanLookup(
    private val span: (LazyGridItemSpanScope, Any?) -> GridItemSpan,
    private val items: List<Any?>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan = span(scope, items[index])
}
