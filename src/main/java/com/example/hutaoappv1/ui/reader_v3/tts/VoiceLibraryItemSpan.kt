/*
 * Adapts an item-based span function to the index-based form lazy grids call, passing the scope
 * through and looking up items[index].
 */
package com.example.hutaoappv1.ui.reader_v3.tts

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

private class VoiceLibraryItemSpan(
    private val span: (LazyGridItemSpanScope, Any) -> GridItemSpan,
    private val items: List<Any>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    /**
     * The parameter named span hides the field, so this.span is needed to call the stored
     * function.
     */
    override fun invoke(span: LazyGridItemSpanScope, index: Int): GridItemSpan =
        this.span(span, items[index])
}
