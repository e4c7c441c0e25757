/*
 * Fills the view model's page cache with up to two pages after and two pages before a center page,
 * so nearby page turns find their pages ready. Each new page is chained from its neighbour's end
 * or start offset, using a stored linear page when one exists and measuring otherwise. Every step
 * rechecks the pagination generation, so a restarted pagination stops this work.
 */
package com.example.hutaoappv1.ui.reader_v2

import androidx.compose.ui.text.TextMeasurer

suspend fun ReaderViewModel.startPrecompute(
    generation: Int,
    centerPage: Int,
    textMeasurer: TextMeasurer
) {
    // 向后
    for (offset in 1..2) {
        // A changed generation means these pages would belong to a stale layout.
        if (generation != paginationGeneration) return
        val nextPage = centerPage + offset
        // A page that is already cached is kept, and the next offset chains from it; for center 5
        // the loop fills pages 6 and 7.
        if (pageCache.containsKey(nextPage)) continue
        val prevInfo = pageCache[nextPage - 1]
        // With no previous page there is no start offset to chain from.
        if (prevInfo == null || prevInfo.endOffset >= cleanedText.length) break
        val pageInfo = getLinearPageAtStart(prevInfo.endOffset, textMeasurer)
            ?: measureSinglePage(cleanedText, config, textMeasurer, cachedWidthPx,
                effectiveHeight(prevInfo.endOffset), prevInfo.endOffset, dpStatsMap)
        if (pageInfo.text.isEmpty()) break
        rememberLinearPage(pageInfo)
        pageCache[nextPage] = pageInfo
        updateAvgCharsPerPage(pageInfo)
    }
    // 向前
    for (offset in 1..2) {
        if (generation != paginationGeneration) return
        val prevPage = centerPage - offset
        if (pageCache.containsKey(prevPage)) continue
        val nextInfo = pageCache[prevPage + 1]
        if (nextInfo == null || nextInfo.startOffset <= 0) break
        val pageInfo = getLinearPageEndingAt(nextInfo.startOffset, textMeasurer)
            ?: measurePreviousPage(cleanedText, config, textMeasurer, cachedWidthPx,
                effectiveHeight(nextInfo.startOffset), nextInfo.startOffset, avgCharsPerPage, dpStatsMap)
            ?: break
        rememberLinearPage(pageInfo)
        pageCache[prevPage] = pageInfo
        updateAvgCharsPerPage(pageInfo)
    }
}
