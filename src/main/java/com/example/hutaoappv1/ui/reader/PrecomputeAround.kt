/*
 * Extends the page cache outward from a cached center page by chaining measurements: each forward
 * page starts at its cached predecessor's end offset, and each backward page ends at its cached
 * successor's start offset. Reused linear pages beat fresh measurement, and every stored page
 * updates the average chars-per-page used for backward measuring.
 */
package com.example.hutaoappv1.ui.reader

import androidx.compose.ui.text.TextMeasurer

// Measures up to two pages after and before the center page; stops when a newer pagination generation starts.
internal fun ReaderViewModel.precomputeAround(generation: Int, centerPage: Int, textMeasurer: TextMeasurer) {
    for (i in 1..2) {
        if (generation != paginationGeneration) return
        val next = centerPage + i
        if (pageCache.containsKey(next)) continue

        // A missing predecessor ends the walk, since no start offset is known.
        val currentEndOffset = pageCache[next - 1]?.endOffset ?: break
        if (currentEndOffset >= cleanedText.length) break

        val nextPage = getLinearPageAtStart(currentEndOffset, textMeasurer)
            ?: measureSinglePage(cleanedText, config, textMeasurer, cachedWidthPx, effectiveHeight(currentEndOffset), currentEndOffset, dpStatsMap)
        // An empty page means no text remains to lay out.
        if (nextPage.text.isEmpty()) break

        rememberLinearPage(nextPage)
        pageCache[next] = nextPage

        updateAvgCharsPerPage(nextPage)
    }

    for (i in 1..2) {
        if (generation != paginationGeneration) return
        val prev = centerPage - i
        if (pageCache.containsKey(prev)) continue

        val currentStartOffset = pageCache[prev + 1]?.startOffset ?: break
        if (currentStartOffset <= 0) break

        val prevPage = getLinearPageEndingAt(currentStartOffset, textMeasurer)
            ?: measurePreviousPage(cleanedText, config, textMeasurer, cachedWidthPx, effectiveHeight(currentStartOffset), currentStartOffset, avgCharsPerPage, dpStatsMap)
            ?: break

        rememberLinearPage(prevPage)
        pageCache[prev] = prevPage
        updateAvgCharsPerPage(prevPage)
    }
}
