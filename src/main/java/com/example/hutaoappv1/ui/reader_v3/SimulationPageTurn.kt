/*
 * Handles a completed page-curl turn by either committing the page to the view model or snapping
 * the curl back. When the target page has no text, a backward turn shows a boundary hint. A
 * forward turn onto an empty page either records it as the rating page at chapter end, or tries
 * the next chapter and snaps back. A page with text suppresses TTS auto-follow before the view
 * model's current page is updated.
 */
package com.example.hutaoappv1.ui.reader_v3

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.hapticfeedback.HapticFeedback
import com.example.hutaoappv1.data.model.ReaderConfig
import com.example.hutaoappv1.tts.ReaderTtsController
import eu.belrabex.pagecurl.page.PageCurlState

/**
 * 仿真（PageCurl）模式下的翻页处理：目标页无内容时回弹，并处理章节边界与评分页。
 */
internal suspend fun simulationPageTurn(
    libIndex: Int,
    viewModel: ReaderViewModel,
    curlState: PageCurlState,
    config: ReaderConfig,
    ratingLibIndex: MutableIntState,
    haptic: HapticFeedback,
    onNextChapter: () -> Unit,
    context: Context,
    nextChapterPromptAtMs: MutableState<Long>
) {
    val pagerIndex = libToPager(libIndex)
    // Already on this page, so there is nothing to commit or snap back.
    if (viewModel.currentPage == pagerIndex) return

    val targetPage = viewModel.getPageContent(pagerIndex)
    if (targetPage == null || targetPage.text.isEmpty()) {
        if (pagerIndex < viewModel.currentPage) {
            viewModel.showBoundaryHint(true)
            curlState.snapTo(pagerToLib(viewModel.currentPage))
            return
        }
        // For a forward turn, check the page just before the empty target to see whether it
        // reaches the end of the chapter text.
        val currentPagerTarget = pagerIndex - 1
        val currentContent = viewModel.getPageContent(currentPagerTarget)
        // For example, an endOffset of 5000 against cleanedText of length 5000 counts as chapter
        // end, so the curl may rest on the empty slot as the rating page.
        val isEndOfChapter = config.showChapterEndPage && currentContent != null && currentContent.endOffset >= viewModel.cleanedText.length
        
        if (isEndOfChapter) {
            ratingLibIndex.intValue = libIndex
        } else if (isAfterRatingPageIndex(config, viewModel, ratingLibIndex, pagerIndex)) {
            handleNextChapterPageAttempt(viewModel, haptic, onNextChapter, context, nextChapterPromptAtMs)
            // Go back to the recorded rating page if one is set (non-negative), otherwise to the
            // page before the target.
            curlState.snapTo(ratingLibIndex.intValue.takeIf { it >= 0 } ?: pagerToLib(currentPagerTarget))
        } else {
            handleNextChapterPageAttempt(viewModel, haptic, onNextChapter, context, nextChapterPromptAtMs)
            curlState.snapTo(pagerToLib(viewModel.currentPage))
        }
        return
    }

    ReaderTtsController.suppressAutoFollow("simulation_page_turn")
    viewModel.currentPage = pagerIndex
    viewModel.onPageChanged(pagerIndex)
}
