/*
 * Animates the list by whole screens. Each emitted value is a number of steps: positive moves
 * forward, negative moves back.
 */
package com.example.hutaoappv1.ui.reader_v3

import androidx.compose.animation.core.tween
import androidx.compose.foundation.gestures.animateScrollBy
import androidx.compose.foundation.lazy.LazyListState

import kotlinx.coroutines.flow.FlowCollector

class ScrollByPageCollector(private val scrollState: LazyListState) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        // Scroll by 90% of the visible viewport, truncated to whole pixels
        val vh =
            ((scrollState.layoutInfo.viewportEndOffset - scrollState.layoutInfo.viewportStartOffset) * 0.9f).toInt()
        // Example: a 2000 px viewport gives 1800 px per step, so emitting -1 scrolls up 1800 px
        // over 300 ms.
        scrollState.animateScrollBy(value.toFloat() * vh, tween(300))
    }
}
