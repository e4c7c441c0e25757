/*
 * Checks where the curl widget landed, converted from library index to pager index, and either
 * commits that page or snaps back. A missing or empty target going backward shows a start hint;
 * going forward, it either records the rating page or attempts the next chapter and snaps back.
 */
package com.example.hutaoappv1.ui.reader_v2

import android.content.Context

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.hapticfeedback.HapticFeedback

import com.example.hutaoappv1.data.model.ReaderConfig
import com.example.hutaoappv1.tts.ReaderTtsController

import eu.belrabex.pagecurl.page.PageCurlState

/**
 * 仿真模式下的页面变化处理。
 *
 * - 越界保护：若目标页无内容则回退到当前页并触发相应回调。
 * - 目标页有内容时同步当前页并暂停 TTS 自动跟随。
 */
private suspend fun handleSimulationPageChange(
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
    val targetPagerIndex = libToPager(libIndex)
    // Landing on the page already shown changes nothing.
    if (viewModel.currentPage == targetPagerIndex) return
    val targetContent = viewModel.getPageContent(targetPagerIndex)
    if (targetContent == null || targetContent.text.isEmpty()) {
        if (targetPagerIndex < viewModel.currentPage) {
            viewModel.showBoundaryHint(atStart = true)
            curlState.snapTo(pagerToLib(viewModel.currentPage))
        } else {
            val lastPageIndex = targetPagerIndex - 1
            val lastPage = viewModel.getPageContent(lastPageIndex)
            // If the previous page reaches the end of the cleaned text and end pages are enabled,
            // this landing index becomes the rating page and stays.
            if (config.showChapterEndPage &&
                lastPage != null &&
                lastPage.endOffset >= viewModel.cleanedText.length
            ) {
                ratingLibIndex.intValue = libIndex
            } else if (isAfterRatingPageIndex(config, viewModel, ratingLibIndex, targetPagerIndex)) {
                handleNextChapterPageAttempt(
                    viewModel, haptic, onNextChapter, context, nextChapterPromptAtMs
                )
                // Returns to the recorded rating page when one exists (index 0 or more), otherwise
                // to the last content page.
                curlState.snapTo(ratingLibIndex.intValue.takeIf { it >= 0 } ?: pagerToLib(lastPageIndex))
            } else {
                handleNextChapterPageAttempt(
                    viewModel, haptic, onNextChapter, context, nextChapterPromptAtMs
                )
                curlState.snapTo(pagerToLib(viewModel.currentPage))
            }
        }
        return
    }
    // Auto-follow is suppressed before currentPage and onPageChanged change.
    ReaderTtsController.suppressAutoFollow("simulation_page_turn")
    viewModel.currentPage = targetPagerIndex
    viewModel.onPageChanged(targetPagerIndex)
}
