/*
 * Jumps the list to a percentage position by mapping it onto paragraph indices, then tells the
 * view model the seek has finished.
 */
package com.example.hutaoappv1.ui.reader_v3

import androidx.compose.foundation.lazy.LazyListState

import kotlinx.coroutines.flow.FlowCollector

class ScrollSeekCollector(
        private val totalParagraphs: Int,
        private val headerOffset: Int,
        private val scrollState: LazyListState,
        private val viewModel: ReaderViewModel
) : FlowCollector<Float> {
    override suspend fun emit(value: Float) {
        // Example: 50% of 120 paragraphs gives index 60, while 100% gives 120, clamped to 119.
        val target = ((value / 100f) * totalParagraphs).toInt().coerceIn(0, totalParagraphs - 1)
        // Header items come before the paragraphs, so their count shifts the list index.
        val scrollIndex = target + headerOffset
        scrollState.scrollToItem(scrollIndex, 0)
        viewModel.finishScrollSeek(value)
    }
}
