/*
 * Turns each emitted integer into a page jump relative to the pager's current page. For example,
 * on page 5, emitting -1 goes to page 4.
 */
package com.example.hutaoappv1.ui.reader_v2

import androidx.compose.animation.core.tween
import androidx.compose.foundation.pager.PagerState

import com.example.hutaoappv1.data.model.PageAnimType
import com.example.hutaoappv1.data.model.ReaderConfig

import kotlinx.coroutines.flow.FlowCollector

class PageScrollCollector<T>(
    private val pagerState: PagerState,
    private val config: ReaderConfig
) : FlowCollector<Int> {

    override suspend fun emit(value: Int) {
        val target = pagerState.currentPage + value
        // With animation off, the jump is instant; otherwise it animates over 300 ms.
        if (config.pageAnimType == PageAnimType.NONE) {
            pagerState.scrollToPage(target)
        } else {
            pagerState.animateScrollToPage(target, animationSpec = tween(300))
        }
    }
}
