/*
 * Fills pageCache with up to two pages after and two pages before centerPage. Each page is
 * measured from its cached neighbour's offsets, and a linear-page lookup is tried before any new
 * measurement. All work stops as soon as paginationGeneration no longer matches the generation
 * passed in.
 */
package com.example.hutaoappv1.ui.reader_v3

import androidx.compose.ui.text.TextMeasurer

// ═══════════════════════════════════════════════════════════════
//  模块：预计算 — ViewModel 扩展函数
// ═══════════════════════════════════════════════════════════════

suspend fun ReaderViewModel.precomputePages(generation: Int, centerPage: Int, textMeasurer: TextMeasurer) {
    // 向后预计算（下一页 / 下下页）
    for (page in (centerPage + 1)..(centerPage + 2)) {
        // This is checked before every page, and it returns rather than breaks, so a changed
        // generation also skips the backward loop.
        if (generation != paginationGeneration) { return }
        if (pageCache.containsKey(page)) continue
        // Each page is built only from its cached predecessor, so a missing page ends the forward
        // pass.
        val prevInfo = pageCache[page - 1] ?: break
        if (prevInfo.endOffset >= cleanedText.length) break
        val nextPage = getLinearPageAtStart(prevInfo.endOffset, textMeasurer)
            ?: measureSinglePage(cleanedText, config, textMeasurer, cachedWidthPx,
                effectiveHeight(prevInfo.endOffset), prevInfo.endOffset, dpStatsMap, screenDensity)
        // An empty page means there is no more text to paginate.
        if (nextPage.text.isEmpty()) break
        rememberLinearPage(nextPage)
        pageCache[page] = nextPage
        updateAvgCharsPerPage(nextPage)
    }

    // 向前预计算（上一页 / 上上页）
    for (i in 1..2) {
        if (generation != paginationGeneration) { return }
        val targetPage = centerPage - i
        if (pageCache.containsKey(targetPage)) continue
        val nextInfo = pageCache[targetPage + 1] ?: break
        // A start offset of 0 means the following page already begins the text, so nothing
        // precedes it.
        if (nextInfo.startOffset <= 0) break
        val prevPage = getLinearPageEndingAt(nextInfo.startOffset, textMeasurer)
            ?: measurePreviousPage(cleanedText, config, textMeasurer, cachedWidthPx,
                effectiveHeight(nextInfo.startOffset), nextInfo.startOffset,
                avgCharsPerPage, dpStatsMap, screenDensity) ?: break
        rememberLinearPage(prevPage)
        pageCache[targetPage] = prevPage
        updateAvgCharsPerPage(prevPage)
    }
}
