/*
 * Builds the first page of a chapter for the reader. It cleans the text off the main thread,
 * clears the page caches, picks a start offset and measures one page there. That page is stored
 * under the anchor page number, and precomputation of later pages starts from it. A generation
 * number guards each suspension: if paginationGeneration changed in the meantime, the run returns
 * without changing any more state. Blank text ends early with an empty page table marked complete.
 */
package com.example.hutaoappv1.ui.reader_v3

import androidx.compose.ui.text.TextMeasurer
import com.example.hutaoappv1.security.SecurityManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 初始化分页（原 initPagination）
 *
 * 从指定章节正文开始测量第一页，并启动预计算。
 * 防竞态：generation 与当前 paginationGeneration 不一致时，异步结果自动丢弃。
 *
 * @param preferRestoredPosition 为 true 时，若 targetCharOffset <= 0 且 restoredCharOffset > 0，
 *   使用 restoredCharOffset。
 */
internal suspend fun ReaderViewModel.initPagination(
    generation: Int,
    fullText: String,
    containerHeightPx: Int,
    targetCharOffset: Int,
    containerWidthPx: Int,
    textMeasurer: TextMeasurer,
    preferRestoredPosition: Boolean = false
) {
    val cleaned = withContext(Dispatchers.Default) { cleanText(fullText) }
    // This is checked after leaving the Default dispatcher because a newer run may have started
    // while the text was cleaned.
    if (generation != paginationGeneration) return

    cleanedText = cleaned
    pageCache.clear()
    resetLinearPageTableIfNeeded()

    if (cleaned.isBlank()) {
        // 线性页锚点
        currentPage = 1073741823
        currentCharOffset = 0
        readingProgress = 0f
        currentLinearPageIndex = -1
        knownLinearPageCount = 0
        isLinearPageTableComplete = true
        isSeekingProgress = false
        return
    }

    // 确定实际使用的 charOffset：延迟初始化时用 restoredCharOffset，普通初始化用传入值
    val effectiveOffset = if (preferRestoredPosition && targetCharOffset <= 0 && restoredCharOffset > 0)
        restoredCharOffset
    else
        targetCharOffset

    // 确保 charOffset 在有效范围内
    val safeOffset = effectiveOffset.coerceIn(0, cleaned.length - 1)
    // Offset 0 needs no seek. A positive offset is moved back to the start of the page that
    // contains it, so that page is measured whole.
    val startOffset = if (safeOffset <= 0) 0 else resolveSeekTargetPageStartYielding(safeOffset, textMeasurer)
    // A newer pagination run started while the seek target was resolved; drop this stale run.
    if (generation != paginationGeneration) return

    SecurityManager.devLog("initPagination: effectiveOffset=$effectiveOffset validOffset=$safeOffset pageStartOffset=$startOffset cleanedLen=${cleaned.length}")

    // 首页需扣除页眉高度
    val pageHeight = if (startOffset == 0) containerHeightPx - firstPageHeaderHeightPx else containerHeightPx
    // Only the page that starts at offset 0 loses the header height, with a floor of 100 px. For
    // example, an 800 px container with a 120 px header gives 680 px.
    val firstPage = measureSinglePage(
        cleaned,
        config,
        textMeasurer,
        containerWidthPx,
        pageHeight.coerceAtLeast(100),
        startOffset,
        dpStatsMap,
        screenDensity,
    )
    rememberLinearPage(firstPage)
    pageCache[1073741823] = firstPage
    currentPage = 1073741823
    currentCharOffset = firstPage.startOffset

    // 更新平均每页字符数
    updateAvgCharsPerPage(firstPage)
    updateProgress()
    pageContentVersion++

    isSeekingProgress = false

    SecurityManager.devLog("initPagination: currentLinearIndex=$currentLinearPageIndex knownPages=$knownLinearPageCount currentOffset=$currentCharOffset")

    // Precomputation continues from the same anchor page under which the first page was cached.
    startPrecompute(1073741823, textMeasurer)
}
