/*
 * Moves the pager by the emitted number of pages relative to its current page. It jumps instantly
 * when the animation type is NONE and animates over 300 ms otherwise.
 */
package com.example.hutaoappv1.ui.reader_v3

import androidx.compose.animation.core.tween
import androidx.compose.foundation.pager.PagerState

import com.example.hutaoappv1.data.model.PageAnimType
import com.example.hutaoappv1.data.model.ReaderConfig

import kotlinx.coroutines.flow.FlowCollector

class SlidingPageScrollCollector(
        private val pagerState: PagerState,
        private val config: ReaderConfig
) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        // Example: on page 4, emitting -1 targets page 3.
        val nextPage = pagerState.currentPage + value
        when (config.pageAnimType) {
            PageAnimType.NONE -> pagerState.scrollToPage(nextPage)
            else -> pagerState.animateScrollToPage(nextPage, animationSpec = tween(300))
        }
    }
}
