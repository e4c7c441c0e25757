/*
 * Turns raw article text into reader paragraphs and splits them into screen-sized pages. cleanText
 * produces '\n'-separated paragraphs, and every later function counts paragraphs by '\n' in that
 * cleaned text, so cleanText's output must be the text passed to the rest. measureSinglePage adds
 * dp markers after paragraphs with buildReaderAnnotatedString and lays the chunk out with
 * CanvasTextLayoutEngine. It then maps the overflow point back to cleaned-text offsets with
 * annotatedOffsetToOriginal, which must mirror the builder's marker layout exactly.
 * measurePreviousPage reuses measureSinglePage, stepping forward from a window before the current
 * page; the first-page header height is measured separately with TextMeasurer.
 */
package com.example.hutaoappv1.ui.reader_v3

import androidx.compose.foundation.text.appendInlineContent
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.Hyphens
import androidx.compose.ui.text.style.LineBreak
import androidx.compose.ui.text.style.LineHeightStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.sp
import com.example.hutaoappv1.data.model.ArticleRating
import com.example.hutaoappv1.data.model.ReaderConfig
import com.example.hutaoappv1.data.model.ReaderDebugAlign
import com.example.hutaoappv1.ui.reader_v3.layout.CanvasDpAnnotation
import com.example.hutaoappv1.ui.reader_v3.layout.CanvasTextLayoutEngine
import com.example.hutaoappv1.ui.reader_v3.layout.toCanvasReaderStyle
import kotlin.math.roundToInt

/**
 * TextPaginator — 阅读器文本预处理与分页测量。
 *
 * 负责：文本清洗、Annotated 构建（角标注入）、按高度贪心测量分页、页头度量。
 */
private val sentenceEndingChars = setOf('。', '！', '？', '；', '：', '…', '.', '!', '?', ';', ':', '”', '’', '」', '』', '）', ')', '】', ']')
/**
 * Default page size guess for measurePreviousPage; its first search window is 1.5 times this, so
 * 600 characters by default.
 */
private const val DEFAULT_AVG_CHARS_PER_PAGE = 400

/** 单次测量所取文本块的最大字符数 */
private const val MEASURE_CHUNK_SIZE = 3000

/** 角标点击区域的字符串注解标签 */
const val DP_CLICK_TAG = "dp_click"

/**
 * 清洗原始文本：统一换行、剔除零宽字符，并把软换行合并进所在段落。
 * 空行、带缩进的行、章节标记以及句末标点后的换行会开始新段落。
 */
fun cleanText(fullText: String): String {
    // 1. 统一换行符 + 剔除零宽字符
    val normalized = fullText
        .replace("\r\n", "\n")
        .replace('\r', '\n')
        .replace("\uFEFF", "")
        .replace("\u200B", "")
        .replace("\u200C", "")
        .replace("\u200D", "")
        .replace('\u2028', '\n')
        .replace('\u2029', '\n')
        .replace('\u00A0', ' ')

    // 2. 按行拆分，逐行处理
    val lines = normalized.lines()
    // paragraphs collects finished paragraphs; builder holds the trimmed lines of the paragraph
    // being assembled.
    val paragraphs = mutableListOf<String>()
    val builder = StringBuilder()

    // Trims and drops empty results, so runs of blank lines never produce empty paragraphs.
    fun flushParagraph() {
        val paragraph = builder.toString().trim()
        if (paragraph.isNotEmpty()) {
            paragraphs += paragraph
        }
        builder.clear()
    }

    for (line in lines) {
        // Indentation is read from the raw line before trimming; a leading full-width space or any
        // whitespace, tabs included, counts.
        val hasExplicitIndent = line.firstOrNull()?.let { it == '　' || it.isWhitespace() } ?: false
        val trimmedLine = line.trim()
        // A blank line always ends the current paragraph.
        if (trimmedLine.isEmpty()) {
            flushParagraph()
            continue
        }

        // The first line of a paragraph is taken as is, with no merge check.
        if (builder.isEmpty()) {
            builder.append(trimmedLine)
            continue
        }

        // 判定为软换行时，直接拼接到当前段落末尾
        val paragraphSoFar = builder.toString()
        // builder is non-empty at this point, so last() cannot throw.
        val previousLastChar = paragraphSoFar.last()
        // Merged lines are joined with no separator, e.g. "他走" followed by "进门" becomes "他走进门".
        if (shouldMergeSoftLineBreak(paragraphSoFar, previousLastChar, hasExplicitIndent, trimmedLine)) {
            builder.append(trimmedLine)
            continue
        }

        flushParagraph()
        builder.append(trimmedLine)
    }

    flushParagraph()

    // Each paragraph is joined by exactly one '\n', so the n-th '\n' ends paragraph n; the dp
    // index functions rely on this.
    return paragraphs.joinToString("\n").trim()
}

/**
 * A line merges into the current paragraph only if it is non-blank and unindented, neither side is
 * a chapter marker, and the paragraph does not end with sentence-ending punctuation.
 */
private fun shouldMergeSoftLineBreak(
    currentParagraph: String,
    previousLastChar: Char,
    nextLineHasExplicitIndent: Boolean,
    nextLine: String
): Boolean {
    if (nextLine.isBlank()) return false
    if (nextLineHasExplicitIndent) return false
    if (isStandaloneChapterMarker(currentParagraph.trim())) return false
    if (isStandaloneChapterMarker(nextLine.trim())) return false
    // Example: a paragraph ending in '。' or '”' makes the next line start a new paragraph.
    if (sentenceEndingChars.contains(previousLastChar)) return false
    return true
}

/**
 * Only short lines qualify: up to 12 characters, either all digits (e.g. "12") or a whole-string
 * match such as "第十二章" or "第3回"; "第一章 开端" fails because matches needs the entire string.
 */
private fun isStandaloneChapterMarker(marker: String): Boolean {
    val normalized = marker.trim()
    if (normalized.isEmpty() || normalized.length > 12) return false
    if (normalized.all { it.isDigit() }) return true
    return Regex("第[0-9零一二三四五六七八九十百千万两]+[章节回卷部篇]").matches(normalized)
}

/**
 * 构建带自定义角标的 AnnotatedString（供 Canvas 分页引擎和渲染使用）。
 *
 * 角标注解直接存段落的 globalIdx（按 \n 计数的全局段落序号）。
 */
fun buildReaderAnnotatedString(
    text: String,
    config: ReaderConfig,
    isContinuation: Boolean = false,
    isLastParagraphContinued: Boolean = false,
    dpStatsMap: Map<Int, Int> = emptyMap(),
    globalDpIdxOffset: Int = 0,
    /** 需要高亮的 globalIdx 范围 */
    highlightedDpRange: IntRange? = null,
    /** 角标高亮背景颜色 */
    highlightColor: Color = Color.Transparent
): AnnotatedString {
    // An empty text splits into one empty paragraph, which still gets a globalIdx.
    val rawParagraphs = text.split("\n")
    val builder = AnnotatedString.Builder()

    for ((rawIdx, pText) in rawParagraphs.withIndex()) {
        // Example: with globalDpIdxOffset 5, the third line (rawIdx 2) is paragraph 7 of the full
        // text.
        val globalIdx = globalDpIdxOffset + rawIdx

        // 按 globalIdx 高亮段落背景
        val isHl = highlightedDpRange != null && highlightedDpRange.contains(globalIdx) && highlightColor != Color.Transparent
        // No highlight is applied when highlightColor is Transparent, even if a range is given.
        if (isHl) {
            builder.pushStyle(SpanStyle(background = highlightColor))
        }
        builder.append(pText)
        if (isHl) {
            builder.pop()
        }

        // A paragraph that continues onto the next page gets no marker here, because its marker
        // belongs at the paragraph's real end.
        val isLastParagraphOfPage = (rawIdx == rawParagraphs.lastIndex)
        val isLastContinuedParagraph = isLastParagraphOfPage && isLastParagraphContinued

        if (config.showDpIcon && dpStatsMap.isNotEmpty() && !isLastContinuedParagraph) {
            // 直接用 globalIdx 查找角标数量
            val dpCount = dpStatsMap[globalIdx]
            if (dpCount != null && dpCount > 0) {
                // The marker adds one space plus the count digits to the text, e.g. 3 characters
                // for count 12; annotatedOffsetToOriginal counts exactly these characters.
                builder.append(" ")
                // The click annotation covers only the inline count, not the leading space, and
                // its item is the global paragraph index as a string.
                builder.pushStringAnnotation(DP_CLICK_TAG, globalIdx.toString())
                builder.appendInlineContent("dp_$dpCount", dpCount.toString())
                builder.pop()
            }
        }

        // No trailing '\n' follows the last paragraph, matching the split.
        if (rawIdx < rawParagraphs.lastIndex) {
            builder.append('\n')
        }
    }

    return builder.toAnnotatedString()
}

/**
 * 计算 chunkStart 处文本在 global dp idx 空间中的起始 idx。
 */
fun computeGlobalDpIdxOffset(
    fullCleanedText: String,
    chunkStartOffset: Int,
    /** 未使用 */
    isContinuation: Boolean = false
): Int {
    // A non-positive offset is the first paragraph.
    if (chunkStartOffset <= 0) return 0
    // The number of '\n' before the offset is the index of the paragraph that contains it, e.g.
    // "ab\ncd\nef" with offset 4 gives 1.
    return fullCleanedText.substring(0, chunkStartOffset).count { it == '\n' }
}

/**
 * Inverse of computeGlobalDpIdxOffset: it scans until targetIndex newlines have been passed,
 * leaving cursor on that paragraph's first character; e.g. "ab\ncd" with dpIndex 1 returns 3. An
 * index past the last paragraph runs to the end and is clamped to the last character.
 */
internal fun paragraphDpIndexToCharOffset(fullCleanedText: String, dpIndex: Int): Int {
    // This return also keeps an empty string away from coerceIn(0, -1), which would throw.
    if (fullCleanedText.isBlank()) return 0

    // Negative indices are treated as paragraph 0.
    val targetIndex = dpIndex.coerceAtLeast(0)
    var cursor = 0
    var paragraphIndex = 0

    while (cursor < fullCleanedText.length && paragraphIndex < targetIndex) {
        if (fullCleanedText[cursor] == '\n') {
            paragraphIndex++
        }
        cursor++
    }

    return cursor.coerceIn(0, fullCleanedText.length - 1)
}

/**
 * 将 annotated 坐标映射回 originalText 坐标。
 */
private fun annotatedOffsetToOriginal(
    annotatedOffset: Int,
    originalText: String,
    config: ReaderConfig,
    isContinuation: Boolean,
    dpStatsMap: Map<Int, Int> = emptyMap(),
    globalDpIdxOffset: Int = 0
): Int {
    // Walks paragraphs in the same order as buildReaderAnnotatedString, with annPos tracking the
    // annotated position and origPos the cleaned-text position.
    val parts = originalText.split("\n")
    var origPos = 0
    var annPos = 0

    for ((idx, p) in parts.withIndex()) {
        // 段落文本部分
        if (annotatedOffset <= annPos + p.length) {
            return origPos + (annotatedOffset - annPos)
        }
        annPos += p.length
        origPos += p.length

        // 段落后的角标：一个空格 + 数量文本，只存在于 annotated 文本中
        if (config.showDpIcon && dpStatsMap.isNotEmpty()) {
            // Uses the same showDpIcon and count conditions as the builder; measureSinglePage
            // builds with isLastParagraphContinued false, so the last paragraph is handled alike
            // in both.
            val dpCount = dpStatsMap[globalDpIdxOffset + idx]
            if (dpCount != null && dpCount > 0) {
                val marker = dpCount.toString()
                // Example: count 12 gives marker "12", so annPos advances by 3 while origPos stays
                // put.
                annPos += marker.length + 1
                // An offset that falls inside a marker maps to the end of its paragraph.
                if (annotatedOffset <= annPos) return origPos
            }
        }

        // \n 分隔符
        if (idx < parts.lastIndex) {
            // The separator is one character in both texts.
            annPos += 1
            origPos += 1
            if (annotatedOffset <= annPos) return origPos
        }
    }

    // Offsets past all paragraphs map to the end of the original text.
    return origPos.coerceAtMost(originalText.length)
}

/** 根据配置构建 Compose TextStyle */
fun buildReaderTextStyle(config: ReaderConfig): TextStyle {
    // DEFAULT gives justified text with paragraph line breaking; the other modes force start
    // alignment or simpler break strategies.
    val (effectiveTextAlign, effectiveLineBreak) = when (config.debugAlignMode) {
        ReaderDebugAlign.DEFAULT -> TextAlign.Justify to LineBreak.Paragraph
        ReaderDebugAlign.FORCE_START -> TextAlign.Start to LineBreak.Paragraph
        ReaderDebugAlign.FORCE_JUSTIFY_SIMPLE -> TextAlign.Justify to LineBreak.Simple
        ReaderDebugAlign.FORCE_JUSTIFY_HEADING -> TextAlign.Justify to LineBreak.Heading
    }
    // Font padding is off and line-height space is spread proportionally without trimming the
    // first or last line, so each line's height follows lineHeightSp.
    return TextStyle(
        fontSize = config.fontSizeSp,
        fontFamily = config.fontFamily,
        letterSpacing = config.letterSpacingSp,
        textAlign = effectiveTextAlign,
        lineHeight = config.lineHeightSp,
        platformStyle = PlatformTextStyle(includeFontPadding = false),
        lineHeightStyle = LineHeightStyle(
            alignment = LineHeightStyle.Alignment.Proportional,
            trim = LineHeightStyle.Trim.None
        ),
        lineBreak = effectiveLineBreak,
        hyphens = Hyphens.None
    )
}

// ========== Canvas 分页引擎入口 ==========

/** 用于测量平均字格宽度的汉字样本 */
private const val PAGE_TEXT_GRID_SAMPLE = "汉字阅读排版测试"

/**
 * 根据容器宽度、字号与字距反推出一个“字格对齐”的文本宽度。
 *
 * 1. availableWidthPx = 容器宽度 - 左右内边距（含调试附加内边距）
 * 2. 在当前 CanvasReaderStyle 下测出样本 PAGE_TEXT_GRID_SAMPLE 的总像素宽度（含字距）
 * 3. avgCharWidth = sampleWidthPx / sample.length
 * 4. columns = floor(available / avgCharWidth)，再用 `columns * avgCharWidth` 四舍五入回像素
 * 5. 返回值夹在 [1, availableWidthPx]；关闭网格对齐或测量失败时直接返回 availableWidthPx
 */
fun calculatePageTextContentWidthPx(
    textMeasurer: TextMeasurer,
    config: ReaderConfig,
    containerWidthPx: Int,
    density: Float
): Int {
    // A non-positive container width returns 0 before any measuring.
    if (containerWidthPx <= 0) return 0
    // Padding values are in dp; a negative sum is clamped to 0 before it is scaled by density.
    val extraLeft = (config.horizontalPadding + config.debugExtraLeftPaddingDp).coerceAtLeast(0f)
    val extraRight = (config.horizontalPadding + config.debugExtraRightPaddingDp).coerceAtLeast(0f)
    val leftPadPx = (extraLeft * density).roundToInt()
    val rightPadPx = (extraRight * density).roundToInt()
    // The available width is at least 1 px even when padding exceeds the container.
    val availablePx = (containerWidthPx - leftPadPx - rightPadPx).coerceAtLeast(1)

    // With grid alignment off, the full available width is recorded in diagnostics and returned.
    if (config.debugDisablePageGridAlign) {
        ReaderLayoutDiagnostics.pageGridTextWidthPx = availablePx
        if (config.debugVerboseLogEnabled) {
            ReaderLayoutDiagnostics.log(
                "calcPageWidth",
                "gridDisabled containerW=$containerWidthPx leftPad=$leftPadPx rightPad=$rightPadPx → result=$availablePx"
            )
        }
        return availablePx
    }

    // Sample width is the paint's measured width plus one letter spacing per sample character; any
    // exception yields 0 and the fallback below.
    val sampleWidthPx = try {
        val style = config.toCanvasReaderStyle(density)
        val paint = CanvasTextLayoutEngine.textPaint(style)
        val width = paint.measureText(PAGE_TEXT_GRID_SAMPLE)
        val letterSpacingPx = style.letterSpacingPx
        val totalLetterSpacingPx = PAGE_TEXT_GRID_SAMPLE.length * letterSpacingPx
        (width + totalLetterSpacingPx).roundToInt()
    } catch (_: Exception) {
        0
    }

    if (sampleWidthPx <= 0) {
        ReaderLayoutDiagnostics.pageGridTextWidthPx = availablePx
        return availablePx
    }

    // Example: a 400 px sample over 8 characters gives 50 px per cell; with 1030 px available,
    // columns is 20 and the grid width is 1000.
    val sampleAdvanceWidth = sampleWidthPx.toFloat().div(PAGE_TEXT_GRID_SAMPLE.length)
    val avgChar = sampleAdvanceWidth

    // A cell width of 1 px or less is treated as unusable, and the full width is returned.
    if (avgChar <= 1f) {
        ReaderLayoutDiagnostics.pageGridTextWidthPx = availablePx
        return availablePx
    }

    val columns = (availablePx / avgChar).toInt().coerceAtLeast(1)
    // Rounding cannot push the result past availablePx, because of the clamp.
    val gridWidth = (columns * avgChar).roundToInt().coerceIn(1, availablePx)

    ReaderLayoutDiagnostics.pageGridTextWidthPx = gridWidth
    if (config.debugVerboseLogEnabled) {
        ReaderLayoutDiagnostics.log(
            "calcPageWidth",
            "containerW=$containerWidthPx leftPad=$leftPadPx rightPad=$rightPadPx availW=$availablePx avgGlyph=${"%.3f".format(avgChar)} columns=$columns → grid=$gridWidth"
        )
    }
    return gridWidth
}

/**
 * 从 startOffset 处贪心填充纯文本到一个页面高度，用 Canvas 排版引擎度量。
 */
fun measureSinglePage(
    cleanedText: String,
    config: ReaderConfig,
    textMeasurer: TextMeasurer,
    containerWidthPx: Int,
    containerHeightPx: Int,
    startOffset: Int,
    dpStatsMap: Map<Int, Int> = emptyMap(),
    density: Float = 1f
): PageInfo {
    val totalLength = cleanedText.length
    // An empty page with endOffset equal to startOffset signals no progress, which searchBackward
    // treats as a stop.
    if (startOffset >= totalLength || containerWidthPx <= 0 || containerHeightPx <= 0) {
        return PageInfo(text = "", startOffset = startOffset, endOffset = startOffset, isContinuation = false)
    }

    val canvasStyle = config.toCanvasReaderStyle(density)
    // Reserves 6% of a line height at the bottom, minimum 2 px; e.g. a 60 px line reserves 4 px.
    val bottomClipPx = maxOf(2, (canvasStyle.lineHeightPx * 0.06f).roundToInt())
    val availableHeightPx = (containerHeightPx - bottomClipPx).coerceAtLeast(1)
    // At most MEASURE_CHUNK_SIZE characters are laid out, so a page never spans more than one
    // chunk.
    val measureEnd = (startOffset + MEASURE_CHUNK_SIZE).coerceAtMost(totalLength)
    val chunkText = cleanedText.substring(startOffset, measureEnd)
    // The page is a continuation when the preceding character is not '\n', i.e. it starts
    // mid-paragraph.
    val isContinuation = if (startOffset == 0) {
        false
    } else {
        cleanedText[startOffset - 1] != '\n'
    }
    // The paragraph index of startOffset, so dp lookups in the chunk use full-text paragraph
    // numbers.
    val globalOffset = computeGlobalDpIdxOffset(cleanedText, startOffset, isContinuation)
    val annotatedText = buildReaderAnnotatedString(
        text = chunkText,
        config = config,
        isContinuation = isContinuation,
        isLastParagraphContinued = false,
        dpStatsMap = dpStatsMap,
        globalDpIdxOffset = globalOffset
    )

    // Layout receives the marker characters as part of the plain text, plus the annotation ranges,
    // so its endOffset is in annotated coordinates.
    val layoutResult = try {
        CanvasTextLayoutEngine.layout(
            text = annotatedText.text,
            style = canvasStyle,
            widthPx = containerWidthPx,
            heightPx = availableHeightPx,
            paragraphIndexOffset = globalOffset,
            isContinuation = isContinuation,
            dpAnnotations = annotatedText.toCanvasDpAnnotations()
        )
    } catch (_: Exception) {
        // If layout throws, the whole chunk becomes the page, ending at measureEnd.
        val fallbackText = chunkText.trimEnd()
        return PageInfo(text = fallbackText, startOffset = startOffset, endOffset = measureEnd, isContinuation = isContinuation, isLastParagraphContinued = computeLastParagraphContinued(cleanedText, startOffset, fallbackText))
    }

    // Without overflow the whole chunk fits; otherwise the layout's end is mapped back to chunk
    // offsets.
    val fittedCharCount = if (!layoutResult.hasOverflow) {
        chunkText.length
    } else {
        annotatedOffsetToOriginal(layoutResult.endOffset, chunkText, config, isContinuation, dpStatsMap, globalOffset)
    }

    // When nothing fits, the page takes at least the first laid-out line, or 1 character, so
    // paging always moves forward.
    if (fittedCharCount <= 0) {
        val fallbackEndInAnnotated = layoutResult.lines.firstOrNull()?.end?.coerceAtLeast(1) ?: 1
        val fallbackEnd = annotatedOffsetToOriginal(
            fallbackEndInAnnotated,
            chunkText,
            config,
            isContinuation,
            dpStatsMap,
            globalOffset
        ).coerceAtLeast(1)
        val fallbackText = chunkText.substring(0, fallbackEnd.coerceAtMost(chunkText.length))
        val trimmedFallback = fallbackText.trimEnd()
        var fallbackExclusiveEnd = startOffset + fallbackEnd
        // Newlines right after the page are skipped, so the next page starts at a paragraph start
        // and is not a continuation.
        while (fallbackExclusiveEnd < totalLength && cleanedText[fallbackExclusiveEnd] == '\n') {
            fallbackExclusiveEnd++
        }
        return PageInfo(
            text = trimmedFallback,
            startOffset = startOffset,
            endOffset = fallbackExclusiveEnd,
            isContinuation = isContinuation,
            isLastParagraphContinued = computeLastParagraphContinued(cleanedText, startOffset, trimmedFallback)
        )
    }

    // pageText is cut from the unannotated chunk, so markers never appear in PageInfo.text.
    val pageText = chunkText.substring(0, fittedCharCount)
    val trimmed = pageText.trimEnd()
    var exclusiveEnd = startOffset + fittedCharCount
    while (exclusiveEnd < totalLength && cleanedText[exclusiveEnd] == '\n') {
        exclusiveEnd++
    }

    return PageInfo(
        text = trimmed,
        startOffset = startOffset,
        endOffset = exclusiveEnd,
        isContinuation = isContinuation,
        isLastParagraphContinued = computeLastParagraphContinued(cleanedText, startOffset, trimmed)
    )
}

/**
 * True when the character right after the page text in cleanedText is not '\n'; e.g. page "ab\ncd"
 * inside "ab\ncdef" is followed by 'e', so its last paragraph continues.
 */
private fun computeLastParagraphContinued(
    cleanedText: String,
    startOffset: Int,
    pageText: String
): Boolean {
    // An empty page, or one reaching the end of the text, has no continued paragraph.
    if (pageText.isEmpty()) return false
    val pageEnd = startOffset + pageText.length
    if (pageEnd >= cleanedText.length) return false
    return cleanedText[pageEnd] != '\n'
}

/**
 * 反向测量上一页。
 *
 * 从 currentStartOffset 往前取一个窗口（≈ 1.5 页字数），
 * 然后从窗口起点正向贪心逐页推进，跨过 currentStartOffset 前的那一页即为上一页。
 * 找不到时再用更大的窗口重试一次。
 */
fun measurePreviousPage(
    cleanedText: String,
    config: ReaderConfig,
    textMeasurer: TextMeasurer,
    containerWidthPx: Int,
    containerHeightPx: Int,
    currentStartOffset: Int,
    avgCharsPerPage: Int = DEFAULT_AVG_CHARS_PER_PAGE,
    dpStatsMap: Map<Int, Int> = emptyMap(),
    density: Float = 1f
): PageInfo? {
    // The first page has no previous page.
    if (currentStartOffset <= 0) return null

    // 从窗口起点正向推进，找到前一页
    val avgTarget = (avgCharsPerPage * 1.5).toInt().coerceAtLeast(200)
    // The first window is 1.5 average pages, at least 200 characters; if that search finds
    // nothing, it is retried once with a MEASURE_CHUNK_SIZE window.
    val result = searchBackward(
        cleanedText, config, textMeasurer,
        containerWidthPx, containerHeightPx, currentStartOffset,
        windowSize = avgTarget,
        dpStatsMap = dpStatsMap,
        density = density
    )
    if (result != null) return result

    // Fallback：整块 3000 字再试一次
    return searchBackward(
        cleanedText, config, textMeasurer,
        containerWidthPx, containerHeightPx, currentStartOffset,
        windowSize = MEASURE_CHUNK_SIZE,
        dpStatsMap = dpStatsMap,
        density = density
    )
}

/**
 * 从 currentStartOffset 往前取一个窗口，正向贪心推进直到到达 currentStartOffset。
 * 跨过 currentStartOffset 的页直接返回；否则返回最后一个完整推出的页（可能为 null）。
 */
private fun searchBackward(
    cleanedText: String,
    config: ReaderConfig,
    textMeasurer: TextMeasurer,
    containerWidthPx: Int,
    containerHeightPx: Int,
    currentStartOffset: Int,
    windowSize: Int,
    dpStatsMap: Map<Int, Int> = emptyMap(),
    density: Float = 1f
): PageInfo? {
    // The window may not start before the beginning of the text.
    val windowStart = (currentStartOffset - windowSize).coerceAtLeast(0)
    // 窗口起点对齐到所在段落的段首
    val fallbackStart = if (windowStart > 0) {
        // lastIndexOf searches backward from windowStart, so the start moves to the beginning of
        // that paragraph and the window can grow past windowSize.
        val nlPos = cleanedText.lastIndexOf('\n', windowStart)
        if (nlPos >= 0) nlPos + 1 else 0
    } else 0

    var current = fallbackStart
    var lastPage: PageInfo? = null

    // Pages are measured forward from the aligned start until one reaches or crosses
    // currentStartOffset.
    while (current < currentStartOffset) {
        val page = measureSinglePage(
            cleanedText = cleanedText, config = config,
            textMeasurer = textMeasurer, containerWidthPx = containerWidthPx,
            containerHeightPx = containerHeightPx, startOffset = current,
            dpStatsMap = dpStatsMap, density = density
        )
        // An empty page or one with no progress stops the search with the last full page found.
        if (page.text.isEmpty()) return lastPage
        if (page.endOffset <= current) return lastPage

        // Example: with currentStartOffset 1000 and pages [400,700) then [700,1000), the second
        // page is returned as the previous page; a page from 700 to 1050 would also be returned.
        if (page.endOffset < currentStartOffset) {
            // 没到目标，继续推进
            current = page.endOffset
            lastPage = page
        } else if (page.startOffset < currentStartOffset) {
            // 恰好跨过 currentStartOffset → 这就是上一页
            return page
        } else {
            break
        }
    }

    // May be null when the loop never ran or the first measured page made no progress.
    return lastPage
}

/** 从角标点击注解提取 CanvasDpAnnotation 列表 */
private fun AnnotatedString.toCanvasDpAnnotations(): List<CanvasDpAnnotation> =
    getStringAnnotations(DP_CLICK_TAG, 0, length)
        .mapNotNull { ann ->
            ann.item.toIntOrNull()?.let { idx -> CanvasDpAnnotation(ann.start, ann.end, idx) }
        }

/**
 * 测量首页页头高度（评分区 + 标题 + 下方间距）。
 * 用 Compose TextMeasurer 度量。
 */
fun measureFirstPageHeaderHeight(
    textMeasurer: TextMeasurer,
    containerWidthPx: Int,
    title: String,
    rating: ArticleRating?,
    config: ReaderConfig,
    density: Float = 1f
): Int {
    // A blank title yields height 0 even when a rating exists.
    if (title.isBlank()) return 0
    var headerHeight = 0
    // The rating row is the taller of the score and label columns plus a gap of 0.6 × fontSize ×
    // density px.
    if (rating != null) {
        val scoreTextStyle = TextStyle(
            fontSize = (config.fontSize * 1.5f).sp,
            fontWeight = FontWeight.Bold,
            fontFamily = config.fontFamily
        )
        val scoreMeasure = textMeasurer.measure(
            text = AnnotatedString(String.format("%.1f", rating.score)),
            style = scoreTextStyle,
            constraints = Constraints(maxWidth = containerWidthPx)
        )
        // The score row is at least 0.55 × fontSize × density px tall; e.g. fontSize 18 at density
        // 3 gives 29 px.
        val starHeight = maxOf(scoreMeasure.size.height, (config.fontSize * 0.55f * density).toInt())

        val tagTextStyle = TextStyle(
            fontSize = (config.fontSize * 0.7f).sp,
            fontFamily = config.fontFamily,
            lineHeight = (config.fontSize * 0.95f).sp
        )
        var labelsHeight = 0
        if (rating.intro.isNotBlank()) {
            // Labels are limited to 70% of the width, so a long intro wraps and adds height.
            val labelsMaxWidth = (containerWidthPx * 0.7f).toInt()
            val tagMeasure = textMeasurer.measure(
                text = AnnotatedString(rating.intro),
                style = tagTextStyle,
                constraints = Constraints(maxWidth = labelsMaxWidth)
            )
            val subStyle = TextStyle(fontSize = (config.fontSize * 0.75f).sp, fontFamily = config.fontFamily)
            val subMeasure = textMeasurer.measure(
                text = AnnotatedString("${rating.scoreNum} 人评分"),
                style = subStyle,
                constraints = Constraints(maxWidth = labelsMaxWidth)
            )
            // Label column height is the rating-count line, a 4 dp gap and the intro text.
            labelsHeight = subMeasure.size.height + (4 * density).toInt() + tagMeasure.size.height
        }
        headerHeight = maxOf(starHeight, labelsHeight) + (config.fontSize * 0.6f * density).toInt()
    }

    // The title is 1.4 × fontSize with line height 1.3 times that, measured at full width so
    // wrapped titles add lines.
    val titleStyle = TextStyle(
        fontSize = (config.fontSize * 1.4f).sp,
        fontWeight = FontWeight.Bold,
        fontFamily = config.fontFamily,
        lineHeight = (config.fontSize * 1.4f * 1.3f).sp
    )
    val titleMeasure = textMeasurer.measure(
        text = AnnotatedString(title),
        style = titleStyle,
        constraints = Constraints(maxWidth = containerWidthPx)
    )
    headerHeight += titleMeasure.size.height
    // A gap of one fontSize × density px separates the header from the body text; e.g. fontSize 18
    // at density 3 adds 54 px.
    headerHeight += (config.fontSize * 1.0f * density).toInt()

    return headerHeight
}
