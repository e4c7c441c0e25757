/*
 * Builds the first page of a pagination run. It cleans the text off the calling thread, picks a
 * start offset from the restored or requested position, and measures one page there. It stores
 * that page under the base page number and then starts precomputing neighbouring pages. Generation
 * checks after each suspension drop runs that a newer call has replaced.
 */
package com.example.hutaoappv1.ui.reader_v2

import androidx.compose.ui.text.TextMeasurer

import com.example.hutaoappv1.security.SecurityManager

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 清洗全文后测量首屏页，并从该页开始预计算邻页。
 * 1073741823 为线性页表的基准页号。
 */
    internal suspend fun ReaderViewModel.runInitPagination(
        generation: Int,
        preferRestoredPosition: Boolean,
        targetCharOffset: Int,
        textMeasurer: TextMeasurer,
        containerWidthPx: Int,
        containerHeightPx: Int,
        fullText: String
    ) {
        // Cleaning runs on Dispatchers.Default so long texts do not block the caller's thread.
        val newCleaned = withContext(Dispatchers.Default) {
            cleanText(fullText)
        }
        // Drop this run if a newer pagination started while the text was being cleaned.
        if (generation != paginationGeneration) return

        cleanedText = newCleaned
        pageCache.clear()
        resetLinearPageTableIfNeeded()

        // Blank text leaves an empty, complete page table with no current linear page.
        if (newCleaned.isBlank()) {
            currentPage = 1073741823
            currentCharOffset = 0
            readingProgress = 0f
            currentLinearPageIndex = -1
            knownLinearPageCount = 0
            isLinearPageTableComplete = true
            isSeekingProgress = false
            return
        }

        // The restored offset wins only when preferred, when no positive target is given and when
        // restoredCharOffset is positive; for example, target 0 and restored 500 give 500.
        val restored = if (preferRestoredPosition && targetCharOffset <= 0 && restoredCharOffset > 0) {
            restoredCharOffset
        } else {
            targetCharOffset
        }
        val effectiveOffset = restored
        // The offset is clamped into the text; for example, length 1000 and offset 5000 give 999.
        val validOffset = effectiveOffset.coerceIn(0, newCleaned.length - 1)
        val pageStartOffset = if (validOffset <= 0) {
            0
        } else {
            resolveSeekTargetPageStartYielding(validOffset, textMeasurer)
        }
        // A newer pagination run started while the seek target was resolved; drop this stale run.
        if (generation != paginationGeneration) return
        SecurityManager.devLog(
            "initPagination: effectiveOffset=$effectiveOffset validOffset=$validOffset pageStartOffset=$pageStartOffset cleanedLen=${newCleaned.length}"
        )

        // Only a page starting at offset 0 reserves room for the first-page header.
        val baseHeight = if (pageStartOffset == 0) {
            containerHeightPx - firstPageHeaderHeightPx
        } else {
            containerHeightPx
        }
        // The height is floored at 100 so a very small container still yields a measurable page.
        val firstHeight = baseHeight.coerceAtLeast(100)
        val firstPage = measureSinglePage(
            newCleaned, config, textMeasurer, containerWidthPx, firstHeight, pageStartOffset,
            dpStatsMap
        )
        rememberLinearPage(firstPage)
        pageCache[1073741823] = firstPage

        currentPage = 1073741823
        currentCharOffset = firstPage.startOffset
        updateAvgCharsPerPage(firstPage)
        updateProgress()
        pageContentVersion++
        isSeekingProgress = false
        SecurityManager.devLog(
            "initPagination: currentLinearIndex=$currentLinearPageIndex knownPages=$knownLinearPageCount currentOffset=$currentCharOffset"
        )

        startPrecompute(1073741823, textMeasurer)
    }
