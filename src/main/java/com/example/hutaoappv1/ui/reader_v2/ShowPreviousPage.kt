/*
 * Steps the pager back one page when that page has text, either instantly or with a 300 ms
 * animation. Otherwise it shows the first-page boundary hint.
 */
package com.example.hutaoappv1.ui.reader_v2

import androidx.compose.animation.core.tween
import androidx.compose.foundation.pager.PagerState

import com.example.hutaoappv1.tts.ReaderTtsController

suspend fun showPreviousPage(pagerState: PagerState, viewModel: ReaderViewModel, isNoneAnim: Boolean) {
    // TTS auto-follow is suppressed before the page moves.
    ReaderTtsController.suppressAutoFollow("page_tap_prev")
    val prev = pagerState.currentPage - 1
    if (viewModel.getPageContent(prev)?.text?.isNotEmpty() == true) {
        if (isNoneAnim) {
            pagerState.scrollToPage(prev)
        } else {
            pagerState.animateScrollToPage(prev, animationSpec = tween(300))
        }
    } else {
        viewModel.showBoundaryHint(isFirst = true)
    }
}
