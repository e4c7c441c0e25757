/*
 * Reacts to the pager settling on a page. A page with text becomes the view model's current page.
 * An empty page lies outside the loaded text and is refused. Before the start, it shows a boundary
 * hint and snaps back. Past the end, it either keeps the page as the chapter-end rating page, or
 * attempts the next-chapter step and scrolls back.
 */
package com.example.hutaoappv1.ui.reader_v3

import android.content.Context

import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.hapticfeedback.HapticFeedback

import com.example.hutaoappv1.data.model.ReaderConfig

class PageSettleHandler(
    private val autoReadController: AutoReadController,
    private val viewModel: ReaderViewModel,
    private val pagerState: PagerState,
    private val config: ReaderConfig,
    private val ratingPageIndex: MutableIntState,
    private val haptic: HapticFeedback,
    private val onNextChapter: () -> Unit,
    private val context: Context,
    private val nextChapterPromptAtMs: MutableState<Long>
) {
    suspend fun onPageSettled(page: Int) {
        // This runs before onPageChanged updates currentPage, so it still compares against the
        // previous page.
        if (autoReadController.isActive && page != viewModel.currentPage) {
            autoReadController.resetScanProgress()
        }
        val pageCount = viewModel.getPageContent(page)?.text ?: ""
        // An empty page lies past either end of the loaded text
        if (pageCount.isEmpty()) {
            if (page < viewModel.currentPage) {
                viewModel.showBoundaryHint(true)
                pagerState.scrollToPage(viewModel.currentPage)
                return
            } else {
                // The page before the empty one is the last page with text, so it decides whether
                // the chapter end was reached.
                val viewPage = page - 1
                val content = viewModel.getPageContent(viewPage)
                val showEndPage = config.showChapterEndPage &&
                    content != null &&
                    content.endOffset >= viewModel.cleanedText.length
                if (showEndPage) {
                    // No scroll follows, so the pager stays on this empty page and it becomes the
                    // rating page.
                    ratingPageIndex.intValue = page
                } else if (isAfterRatingPageIndex(config, viewModel, ratingPageIndex, page)) {
                    // This falls back to the last text page when no rating page is set. Example:
                    // settling on empty page 10 with rating index -1 scrolls to page 9.
                    val viewPage = ratingPageIndex.intValue.takeIf { it >= 0 } ?: viewPage
                    handleNextChapterPageAttempt(
                        viewModel, haptic, onNextChapter, context, nextChapterPromptAtMs
                    )
                    pagerState.scrollToPage(viewPage)
                } else {
                    handleNextChapterPageAttempt(
                        viewModel, haptic, onNextChapter, context, nextChapterPromptAtMs
                    )
                    pagerState.scrollToPage(viewModel.currentPage)
                }
            }
        } else {
            // Only pages with text reach the view model as page changes.
            viewModel.onPageChanged(page)
        }
    }
}
