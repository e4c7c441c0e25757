/*
 * Decides what happens once the pager settles on a page. A page with text becomes the current
 * page. Moving backward onto an empty page snaps back and shows a boundary hint. When the
 * chapter-end page is enabled, the first empty page after the text's end becomes that page. Any
 * other empty page starts the next-chapter attempt and scrolls back to a page that has content.
 */
package com.example.hutaoappv1.ui.reader_v2

import android.content.Context

import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.hapticfeedback.HapticFeedback

import com.example.hutaoappv1.data.model.ReaderConfig

suspend fun handlePageSettled(
    page: Int,
    autoReadController: AutoReadController,
    viewModel: ReaderViewModel,
    pagerState: PagerState,
    config: ReaderConfig,
    ratingPageIndex: MutableIntState,
    haptic: HapticFeedback,
    onNextChapter: () -> Unit,
    context: Context,
    nextChapterPromptAtMs: MutableState<Long>
) {
    // Scan progress restarts only when auto-read is running and the settled page differs from the
    // current one.
    if (autoReadController.isActive && page != viewModel.currentPage) {
        autoReadController.resetScanProgress()
    }
    val content = viewModel.getPageContent(page)
    if (content?.text?.isNotEmpty() == true) {
        viewModel.onPageChanged(page)
        return
    }
    val isBackwardNavigation = page < viewModel.currentPage
    if (isBackwardNavigation) {
        viewModel.showBoundaryHint(showPrev = true)
        pagerState.scrollToPage(viewModel.currentPage)
        return
    }
    // An empty page directly after the last text page becomes the chapter-end page
    val previousContent = viewModel.getPageContent(page - 1)
    if (config.showChapterEndPage &&
        previousContent != null &&
        previousContent.endOffset >= viewModel.cleanedText.length
    ) {
        ratingPageIndex.intValue = page
        return
    }
    if (isAfterRatingPageIndex(config, viewModel, ratingPageIndex, page)) {
        // A negative rating index means no rating page is set, so it falls back to the page before
        // this one. For example, page 12 with index -1 scrolls to 11.
        val safePage = ratingPageIndex.intValue.takeIf { it >= 0 } ?: (page - 1)
        handleNextChapterPageAttempt(viewModel, haptic, onNextChapter, context, nextChapterPromptAtMs)
        pagerState.scrollToPage(safePage)
    } else {
        handleNextChapterPageAttempt(viewModel, haptic, onNextChapter, context, nextChapterPromptAtMs)
        pagerState.scrollToPage(viewModel.currentPage)
    }
}
