/*
 * Adapts an item-based span lambda to the index-based form that the lazy grid calls. The index
 * selects items[index], and the scope is passed through unchanged.
 */
package com.example.hutaoappv1.ui.screens.messages

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

internal class MessagesChatEmojiPanelSpanFunction(
    private val span: (LazyGridItemSpanScope, Any?) -> GridItemSpan,
    private val items: List<Any?>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(
        p1: LazyGridItemSpanScope,
        p2: Int,
    ): GridItemSpan = span(p1, items[p2])
}
