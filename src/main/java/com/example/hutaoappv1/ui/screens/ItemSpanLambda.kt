/*
 * Adapts a span function that takes an item into one that takes an index, passing the span scope
 * through unchanged.
 */
package com.example.hutaoappv1.ui.screens

// Generated class for item span
private class ItemSpanLambda(
    private val span: (androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope, Any?) -> androidx.compose.foundation.lazy.grid.GridItemSpan,
    private val items: List<Any?>
) : (androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope, Int) -> androidx.compose.foundation.lazy.grid.GridItemSpan {
    override fun invoke(scope: androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope, index: Int): androidx.compose.foundation.lazy.grid.GridItemSpan {
        // An index outside items throws IndexOutOfBoundsException before span runs.
        return span(scope, items[index])
    }
}
