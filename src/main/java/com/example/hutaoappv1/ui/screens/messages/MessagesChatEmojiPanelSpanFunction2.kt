/*
 * Given the span scope and a grid index, returns span(scope, items[index]). The list is read only
 * when the lambda is called, so the index must lie within items.
 */
package com.example.hutaoappv1.ui.screens.messages

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

internal class MessagesChatEmojiPanelSpanFunction2(
    private val span: (LazyGridItemSpanScope, Any?) -> GridItemSpan,
    private val items: List<Any?>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(
        p1: LazyGridItemSpanScope,
        p2: Int,
    ): GridItemSpan = span(p1, items[p2])
}
