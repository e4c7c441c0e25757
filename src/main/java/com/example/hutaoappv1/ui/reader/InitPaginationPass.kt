/*
 * Builds the first page of a pagination pass. It cleans the text off the main thread and drops the
 * pass if it is stale. It then resets the caches and measures one page at the restored or
 * requested offset. Finally it stores that page and starts the precompute.
 */
package com.example.hutaoappv1.ui.reader

import androidx.compose.ui.text.TextMeasurer
import com.example.hutaoappv1.security.SecurityManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun initPaginationPass(
    generation: Int,
    vm: ReaderViewModel,
    preferRestoredPosition: Boolean,
    targetCharOffset: Int,
    textMeasurer: TextMeasurer,
    containerHeightPx: Int,
    containerWidthPx: Int,
    fullText: String
) {
    val cleaned = withContext(Dispatchers.Default) { cleanText(fullText) }
    // A newer pass may have started while the text was being cleaned, so returning here keeps
    // stale text out of the ViewModel.
    if (generation != vm.paginationGeneration) return

    vm.cleanedText = cleaned
    vm.pageCache.clear()
    vm.resetLinearPageTableIfNeeded()
    // Blank text gets an empty, complete page table and zero progress, so nothing is measured.
    if (cleaned.isBlank()) {
        vm.currentPage = Int.MAX_VALUE / 2
        vm.currentCharOffset = 0
        vm.readingProgress = 0f
        vm.currentLinearPageIndex = -1
        vm.knownLinearPageCount = 0
        vm.isLinearPageTableComplete = true
        return
    }

    // 需要恢复位置且未指定目标偏移时，使用已恢复的 restoredCharOffset
    val effectiveOffset = if (
        preferRestoredPosition &&
        targetCharOffset <= 0 &&
        vm.restoredCharOffset > 0
    ) {
        vm.restoredCharOffset
    } else {
        targetCharOffset
    }

    // The offset is clamped into the text, so 900 on 500 chars becomes 499. The text is non-blank
    // here, so length - 1 is at least 0.
    val validOffset = effectiveOffset.coerceIn(0, cleaned.length - 1)
    val pageStartOffset = if (validOffset > 0) {
        vm.resolveSeekTargetPageStart(validOffset, textMeasurer)
    } else 0
    SecurityManager.devLog("initPagination: effectiveOffset=$effectiveOffset validOffset=$validOffset pageStartOffset=$pageStartOffset cleanedLen=${cleaned.length}")

    // Only a page that starts at offset 0 reserves the header height, and the 100 px floor keeps
    // the measured height positive.
    val headerH = if (pageStartOffset == 0) vm.firstPageHeaderHeightPx else 0
    val availableH = (containerHeightPx - headerH).coerceAtLeast(100)
    val singlePage = measureSinglePage(
        cleaned, vm.config, textMeasurer,
        containerWidthPx, availableH,
        pageStartOffset, vm.dpStatsMap
    )

    vm.rememberLinearPage(singlePage)
    vm.pageCache[Int.MAX_VALUE / 2] = singlePage
    vm.currentPage = Int.MAX_VALUE / 2
    // This takes the measured page's own start rather than validOffset, because the two can
    // differ.
    vm.currentCharOffset = singlePage.startOffset
    vm.updateAvgCharsPerPage(singlePage)
    vm.updateProgress()

    SecurityManager.devLog("initPagination: currentLinearIndex=${vm.currentLinearPageIndex} knownPages=${vm.knownLinearPageCount} currentOffset=${vm.currentCharOffset}")
    vm.startPrecompute(Int.MAX_VALUE / 2, textMeasurer)
}
