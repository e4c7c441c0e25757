/*
 * Splits cleaned chapter text into screen pages by laying out real Compose text and checking where
 * each line ends, rather than estimating characters per line. cleanText turns raw text into
 * paragraphs separated by single '\n'. From any start offset, measureSinglePage renders up to
 * MEASURE_CHUNK_SIZE characters with buildReaderAnnotatedString, finds the last fully visible line
 * and maps that rendered offset back to the cleaned text with annotatedOffsetToOriginal; the
 * resulting endOffset is where the next page begins. measurePreviousPage pages forward from an
 * earlier paragraph start until it reaches the current page's start. Offsets in PageInfo always
 * refer to the cleaned text, so the builder and the offset mapper must insert and count exactly
 * the same indent, spacing and DP characters.
 */
package com.example.hutaoappv1.ui.reader_v2

import androidx.compose.foundation.text.appendInlineContent
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.Hyphens
import androidx.compose.ui.text.style.LineBreak
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.sp

import com.example.hutaoappv1.data.model.ArticleRating
import com.example.hutaoappv1.data.model.ReaderDebugAlign

import kotlin.math.roundToInt

// =========================================================================
//  纯函数分页引擎 v2
//
//  核心原则：不使用固定分行估算，直接利用 Compose 的 TextMeasurer
//  测量实际文本布局，通过 getLineBottom 精确判断可见性。
// =========================================================================

private const val DEFAULT_AVG_CHARS_PER_PAGE = 400
/**
 * Only this many cleaned characters after the start offset are laid out, so one page never spans
 * more than 3000 characters; if the whole slice fits, the page ends at the slice end. The same
 * value is the widest window tried when searching backward.
 */
private const val MEASURE_CHUNK_SIZE = 3000

/** 用真实 TextMeasurer 量中文栅格宽的样例文本（见 calculatePageTextContentWidthPx）。 */
private const val PAGE_TEXT_GRID_SAMPLE = "汉字阅读排版测试"

/** DP 图标点击注解的标签，注解值为段落的全局索引（与当前视图 chunk 无关） */
internal const val DP_CLICK_TAG = "dp_click"

// -----------------------------------------------------------------
//  1. 文本预处理
// -----------------------------------------------------------------

/**
 * 清洗小说/电子书原文，兼顾电子书与网文两种常见换行方式：
 *
 * - **整段行文**：一段上下常无空行，靠「缩进/句末标点/硬换行」恢复段落；
 *     合并连续行。
 * - **分段排版**（段间有空行）：空行切段；段内软换行合并，段首缩进视为新段落的标记。
 *
 * 输出段落之间用单个 `\n` 连接，与 [buildReaderAnnotatedString] 按 `\n` 分段、
 * [paragraphDpIndexToCharOffset] 按 `\n` 计数的约定一致。
 */
@Suppress("StringShouldBeRawString")
fun cleanText(fullText: String): String {
    // CRLF and lone CR become '\n', BOM and zero-width characters are removed, Unicode line and
    // paragraph separators become '\n', and no-break spaces become ordinary spaces before lines
    // are split.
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

    // Paragraphs are finished one at a time: buffer holds the current paragraph while its
    // soft-wrapped lines are joined, and paragraphs receives each finished one.
    val paragraphs = ArrayList<String>()
    val buffer = StringBuilder()

    // Trimming the buffer and dropping empty results means any run of blank lines yields no empty
    // paragraph, so no blank paragraph ever reaches the output.
    fun flushBuffer() {
        val paragraph = buffer.toString().trim()
        if (paragraph.isNotEmpty()) paragraphs.add(paragraph)
        buffer.clear()
    }

    for (line in normalized.lines()) {
        // Indentation is read from the raw line before trim(), because trimming removes exactly
        // the leading ideographic or ordinary whitespace that marks a new paragraph.
        val hasIndent = line.firstOrNull().let { it == '\u3000' || it?.isWhitespace() == true }
        val content = line.trim()
        // An empty or whitespace-only line always ends the current paragraph; this is how
        // spaced-out layouts are split.
        if (content.isEmpty()) {
            flushBuffer()
            continue
        }
        if (buffer.isEmpty()) {
            buffer.append(content)
            continue
        }
        // Lines are joined with no separator. For example, a buffer ending in '，' followed by an
        // unindented line "他说" becomes one paragraph "…，他说"; the same line after '。' or with a
        // leading ideographic space starts a new paragraph instead.
        if (shouldMergeSoftLineBreak(buffer.last(), hasIndent, content)) {
            buffer.append(content)
        } else {
            flushBuffer()
            buffer.append(content)
        }
    }
    flushBuffer()

    // Paragraphs are joined with exactly one '\n', which is the convention that paragraph counting
    // in computeGlobalDpIdxOffset and paragraphDpIndexToCharOffset depends on.
    return paragraphs.joinToString("\n").trim()
}

/** 连续行文中视为句末（其后的换行为硬换行）的标点，含 ；/引号/括号等。 */
private val sentenceEndingChars = setOf(
    '。', '！', '？', '；', '…', '.', '!', '?', ';', '”', '’',
    '」', '』', '）', ')', '】', ']'
)

/**
 * Merges only when the next line has no leading indent and the previous line's last character is
 * not in sentenceEndingChars; a blank next line also counts as a hard break.
 */
private fun shouldMergeSoftLineBreak(
    previousLastChar: Char,
    nextLineHasExplicitIndent: Boolean,
    nextLine: String
): Boolean {
    if (nextLine.isBlank()) return false
    if (nextLineHasExplicitIndent) return false
    return previousLastChar !in sentenceEndingChars
}

// -----------------------------------------------------------------
//  2. AnnotatedString 构建
// -----------------------------------------------------------------

/**
 * 根据阅读器配置构建带格式的 AnnotatedString，用于渲染和 TextMeasurer 测量。
 *
 * @param text 要渲染的文本片段
 * @param config 阅读器配置（字体大小、首行缩进等）
 * @param isContinuation 如果为 true（续文页），第一个段落不加首行缩进
 */
fun buildReaderAnnotatedString(
    text: String,
    config: com.example.hutaoappv1.data.model.ReaderConfig,
    isContinuation: Boolean = false,
    isLastParagraphContinued: Boolean = false,
    dpStatsMap: Map<Int, Int> = emptyMap(),
    globalDpIdxOffset: Int = 0,
    highlightedDpRange: IntRange? = null,
    highlightColor: androidx.compose.ui.graphics.Color = androidx.compose.ui.graphics.Color.Transparent
): AnnotatedString {
    // Each ideographic space is one character, so the indent adds exactly firstLineIndentCount
    // characters per paragraph; annotatedOffsetToOriginal relies on that count.
    val indentStr = if (config.firstLineIndentEnabled) "\u3000".repeat(config.firstLineIndentCount) else ""
    // Each '\n'-separated piece is one paragraph, and its list index plus globalDpIdxOffset gives
    // the paragraph's global index used by DP stats and highlighting.
    val paragraphs = text.split("\n")
    val paragraphSpacingNewlines = computeParagraphSpacingNewlines(config)
    return buildAnnotatedString {
        paragraphs.forEachIndexed { index, paragraph ->
            val paragraphDpIdx = globalDpIdxOffset + index
            // A paragraph is highlighted only if a range is given, its global index falls inside
            // the range and the colour is not Transparent; the highlight changes only style, never
            // the text length.
            val isHighlighted = highlightedDpRange != null && paragraphDpIdx in highlightedDpRange && highlightColor != androidx.compose.ui.graphics.Color.Transparent
            
            // On a continuation page the first piece is the tail of a paragraph begun on the
            // previous page, so it gets no indent.
            if (indentStr.isNotEmpty() && !(isContinuation && index == 0)) {
                append(indentStr)
            }
            
            if (isHighlighted) {
                pushStyle(androidx.compose.ui.text.SpanStyle(background = highlightColor))
            }
            append(paragraph)
            if (isHighlighted) {
                pop()
            }

            // A last paragraph that continues onto the next page gets no DP icon, so the count
            // appears only where the paragraph actually ends.
            if (index == paragraphs.lastIndex && isLastParagraphContinued) {
                // 末段是续文（紧接下一页开头），不显示 DP 统计
            } else if (config.showDpIcon && dpStatsMap.isNotEmpty()) {
                // The icon adds a space plus the count's digits as alternate text. For example,
                // count 12 adds " 12", three characters, which matches the digits + 1 that
                // annotatedOffsetToOriginal skips. The click annotation carries the global
                // paragraph index.
                val count = dpStatsMap[paragraphDpIdx]
                if (count != null && count > 0) {
                    append(" ")
                    // dp 标签绑定段落的全局绝对索引，而非页内相对索引
                    pushStringAnnotation(DP_CLICK_TAG, paragraphDpIdx.toString())
                    appendInlineContent("dp_$count", count.toString())
                    pop()
                }
            }
            // Paragraphs are separated by one '\n' plus the spacing newlines; with one spacing
            // newline that is "\n\n". No separator follows the last paragraph.
            if (index < paragraphs.lastIndex) {
                append("\n".repeat(paragraphSpacingNewlines + 1))
            }
        }
    }
}

/**
 * 计算给定段落起始偏移处，全局 DP 索引的偏移量。
 * 用于 UI 组合（Composable）在正文展示时获取全局精确 ID。
 */
fun computeGlobalDpIdxOffset(
    fullCleanedText: String,
    chunkStartOffset: Int,
    isContinuation: Boolean = false
): Int {
    // Every '\n' in cleaned text ends one paragraph, so the count of '\n' before the offset is the
    // index of the paragraph containing it. For example, in "ab\ncd\nef" offset 4 gives 1, and
    // offset 6 gives 2. The cost grows linearly with the offset.
    if (chunkStartOffset <= 0) return 0
    // 已知从 0 到 chunkStartOffset 之间有多少个 \n，即为在该位置前已经包含了多少段（以便知晓当前段落的全局索引）
    // 注意：如果在 chunkStartOffset - 1 的地方也是 \n，那么 chunkStartOffset 处就是个空行或新段落的开头，
    // 其前面的 \n 数量正好等于其全局段落索引。
    val prefix = fullCleanedText.substring(0, chunkStartOffset)
    return prefix.count { it == '\n' }
}

/**
 * 将段落全局索引转换为全文 cleanedText 字符偏移，与 [buildReaderAnnotatedString]
 * 段落拼接协议对齐。
 *
 * **注意**：返回的偏移是段首在原文中的位置，
 * 与 [buildReaderAnnotatedString] 拼出的「缩进 + 正文」渲染串无逐字对应。
 */
fun paragraphDpIndexToCharOffset(fullCleanedText: String, dpIndex: Int): Int {
    // A blank text has no paragraphs, so every index maps to 0.
    if (fullCleanedText.isBlank()) return 0
    val target = dpIndex.coerceAtLeast(0)
    var newlineCount = 0
    var i = 0
    // The loop stops just past the target-th '\n', which is the first character of that paragraph.
    // For example, "ab\ncd" with index 1 gives 3. Negative indexes act as 0, and an index beyond
    // the last paragraph clamps to the final character.
    while (i < fullCleanedText.length && newlineCount < target) {
        if (fullCleanedText[i] == '\n') newlineCount++
        i++
    }
    return i.coerceIn(0, fullCleanedText.length - 1)
}

/**
 * 将 AnnotatedString 中的偏移量映射回原始文本（去除缩进和 DP 图标后）。
 * 缩进在段落开头插入，DP 图标在段落末尾插入，映射逻辑相应地处理。
 */
private fun annotatedOffsetToOriginal(
    annotatedOffset: Int,
    originalText: String,
    config: com.example.hutaoappv1.data.model.ReaderConfig,
    isContinuation: Boolean,
    dpStatsMap: Map<Int, Int> = emptyMap(),
    globalDpIdxOffset: Int = 0
): Int {
    // Walks paragraphs in the same order and with the same insertions as
    // buildReaderAnnotatedString, keeping annotatedPos in rendered text and originalPos in cleaned
    // text. A rendered offset inside an indent maps to the paragraph start, one inside a DP icon
    // maps to the paragraph end, and one inside the separator newlines maps to the start of the
    // next paragraph.
    val indentSize = if (config.firstLineIndentEnabled) config.firstLineIndentCount else 0
    val paragraphSpacingNewlines = computeParagraphSpacingNewlines(config)
    val paragraphs = originalText.split("\n")
    var annotatedPos = 0
    var originalPos = 0
    paragraphs.forEachIndexed { pIdx, p ->
        // 段首缩进（续文页首段无）
        val skipIndent = isContinuation && pIdx == 0
        if (indentSize > 0 && !skipIndent) {
            annotatedPos += indentSize
            if (annotatedOffset <= annotatedPos) return originalPos
        }
        // 段落正文
        val pLen = p.length
        // Worked case: indent 2, paragraphs "abc" and "de", no spacing or icons. Rendered offset 5
        // maps to 3, the end of "abc". Offset 6 falls in the separator and maps to 4, the 'd'.
        // Offset 7 falls in the second indent and also maps to 4.
        if (annotatedOffset <= annotatedPos + pLen) {
            return originalPos + (annotatedOffset - annotatedPos)
        }
        annotatedPos += pLen
        originalPos += pLen
        // DP 图标（段落末尾追加的统计数字）
        if (config.showDpIcon && dpStatsMap.isNotEmpty()) {
            // This must apply the same showDpIcon and positive-count test as the builder, or every
            // later offset on the page shifts by the icon's length.
            val pIdxGlobal = globalDpIdxOffset + pIdx
            val count = dpStatsMap[pIdxGlobal]
            if (count != null && count > 0) {
                val digits = count.toString().length
                annotatedPos += digits + 1
                if (annotatedOffset <= annotatedPos) return originalPos
            }
        }
        // The rendered separator is spacing + 1 characters long, but in cleaned text it is always
        // a single '\n'.
        if (pIdx < paragraphs.lastIndex) {
            val spacingLen = paragraphSpacingNewlines + 1
            annotatedPos += spacingLen
            originalPos += 1
            if (annotatedOffset <= annotatedPos) return originalPos
        }
    }
    // An offset past the rendered end clamps to the cleaned slice length.
    return originalPos.coerceAtMost(originalText.length)
}

/** 与 [buildReaderAnnotatedString] 中段落间插入的额外换行数一致。 */
private fun computeParagraphSpacingNewlines(
    config: com.example.hutaoappv1.data.model.ReaderConfig
): Int {
    // Spacing is given as a fraction of font size; dividing by the line height (fontSize ×
    // lineHeightMultiplier) turns it into whole extra blank lines, rounded half up, and at least 1
    // once spacing is non-negligible. For example, spacing 0.5 with multiplier 1.8 gives 0.28 +
    // 0.5 → 0, raised to 1. Spacing 3 with multiplier 1.5 gives 2 + 0.5 → 2.
    if (config.paragraphSpacing < 0.01f) return 0
    val spacingPx = config.fontSize * config.paragraphSpacing
    val lineHeightPx = config.fontSize * config.lineHeightMultiplier
    return if (lineHeightPx < 0.01f) {
        0
    } else {
        (spacingPx / lineHeightPx + 0.5f).toInt().coerceAtLeast(1)
    }
}

/**
 * Pagination measures with this style, so page breaks match the screen only if text is drawn with
 * identical settings. Letter spacing is applied only in FORCE_START mode; justified modes use
 * zero. The debug align mode also selects the LineBreak strategy.
 */
fun buildReaderTextStyle(
    config: com.example.hutaoappv1.data.model.ReaderConfig
): TextStyle = TextStyle(
    fontSize = config.fontSizeSp,
    fontFamily = config.fontFamily,
    lineHeight = config.lineHeightSp,
    // 两端对齐时不加字距
    letterSpacing = if (config.debugAlignMode == ReaderDebugAlign.FORCE_START) config.letterSpacingSp else 0.sp,
    textAlign = when (config.debugAlignMode) {
        com.example.hutaoappv1.data.model.ReaderDebugAlign.FORCE_START -> TextAlign.Start
        else -> TextAlign.Justify
    },
    lineBreak = when (config.debugAlignMode) {
        com.example.hutaoappv1.data.model.ReaderDebugAlign.FORCE_JUSTIFY_SIMPLE -> LineBreak.Simple
        com.example.hutaoappv1.data.model.ReaderDebugAlign.FORCE_JUSTIFY_HEADING -> LineBreak.Heading
        else -> LineBreak.Paragraph
    },
    hyphens = Hyphens.None,
    lineHeightStyle = androidx.compose.ui.text.style.LineHeightStyle(
        alignment = androidx.compose.ui.text.style.LineHeightStyle.Alignment.Proportional,
        trim = androidx.compose.ui.text.style.LineHeightStyle.Trim.None
    ),
    platformStyle = androidx.compose.ui.text.PlatformTextStyle(
        includeFontPadding = false
    )
)

/**
 * 把行文字区收窄为「整数 × 中文栅格」。
 *
 * 用真实 [TextMeasurer] 量一段中文样例，按平均字形宽取整列，
 * 避免末列被裁在容器右缘。
 */
fun calculatePageTextContentWidthPx(
    textMeasurer: TextMeasurer,
    config: com.example.hutaoappv1.data.model.ReaderConfig,
    containerWidthPx: Int,
    density: Float
): Int {
    // Padding values are multiplied by density, so they are treated as dp; the width left after
    // both paddings is kept at least 1px.
    if (containerWidthPx <= 0) return 0
    val leftPadPx = ((config.horizontalPadding + config.debugExtraLeftPaddingDp)
        .coerceAtLeast(0f) * density).roundToInt()
    val rightPadPx = ((config.horizontalPadding + config.debugExtraRightPaddingDp)
        .coerceAtLeast(0f) * density).roundToInt()
    val availableWidthPx = (containerWidthPx - leftPadPx - rightPadPx).coerceAtLeast(1)

    // With grid alignment off, the whole available width is used, and the result is still recorded
    // in ReaderLayoutDiagnostics.
    if (config.debugDisablePageGridAlign) {
        ReaderLayoutDiagnostics.pageGridTextWidthPx = availableWidthPx
        if (config.debugVerboseLogEnabled) {
            ReaderLayoutDiagnostics.log(
                tag = "calcPageWidth",
                msg = "gridDisabled containerW=$containerWidthPx leftPad=$leftPadPx rightPad=$rightPadPx → result=$availableWidthPx"
            )
        }
        return availableWidthPx
    }

    val style = buildReaderTextStyle(config)
    val probe = PAGE_TEXT_GRID_SAMPLE
    // A measurement failure yields 0, which falls back to the unsnapped available width below.
    val runOccupiedWidth = try {
        val constraints = Constraints(maxWidth = availableWidthPx)
        val layout = textMeasurer.measure(
            text = AnnotatedString(probe),
            style = style,
            constraints = constraints
        )
        layout.size.width
    } catch (_: Exception) {
        0
    }
    if (runOccupiedWidth <= 0) {
        ReaderLayoutDiagnostics.pageGridTextWidthPx = availableWidthPx
        return availableWidthPx
    }
    // Worked case: a sample 144px wide over 8 characters gives 18px per glyph. An available width
    // of 1000px then fits 55 columns, so the content width becomes 990px.
    val avgGlyphWidth = runOccupiedWidth.toFloat() / probe.length
    // An average glyph width of 1px or less is treated as unusable, and the unsnapped width is
    // returned.
    if (avgGlyphWidth <= 1f) {
        ReaderLayoutDiagnostics.pageGridTextWidthPx = availableWidthPx
        return availableWidthPx
    }
    // At least one column is kept; the rounded width is clamped so it never exceeds the available
    // width.
    val columns = (availableWidthPx / avgGlyphWidth).toInt().coerceAtLeast(1)
    val contentWidthPx = (columns * avgGlyphWidth).roundToInt()
        .coerceIn(1, availableWidthPx)
    ReaderLayoutDiagnostics.pageGridTextWidthPx = contentWidthPx
    if (config.debugVerboseLogEnabled) {
        val avgStr = "%.3f".format(avgGlyphWidth)
        ReaderLayoutDiagnostics.log(
            tag = "calcPageWidth",
            msg = "containerW=$containerWidthPx leftPad=$leftPadPx rightPad=$rightPadPx availW=$availableWidthPx avgGlyph=$avgStr columns=$columns → grid=$contentWidthPx"
        )
    }
    return contentWidthPx
}

/**
 * 底部安全边距（像素）：给末行下行 + 测量/渲染细微差（CJK 行盒、抗锯齿、emoji 行高）留空间。
 *
 * 用真实 TextMeasurer 量一个汉字的高度，取其 6%，最低 2px。
 */
private fun measurePageBottomSafetyPx(
    textMeasurer: TextMeasurer,
    style: TextStyle,
    containerWidthPx: Int
): Int {
    // A single character's box height stands for one line; if measuring fails, the 2px minimum
    // applies.
    val lineHeightPx = try {
        textMeasurer.measure(
            text = AnnotatedString("国"),
            style = style,
            constraints = Constraints(maxWidth = containerWidthPx.coerceAtLeast(1))
        ).size.height
    } catch (_: Exception) {
        0
    }
    // For example, a 40px line gives 2.4 → 2px, and a 60px line gives 3.6 → 4px.
    return maxOf(2, (lineHeightPx * 0.06f).roundToInt())
}

// -----------------------------------------------------------------
//  4. 单页精确分页
// -----------------------------------------------------------------

/**
 * 从给定起始偏移处，通过 TextMeasurer 精确测量一页的内容范围。
 *
 * 按 [MEASURE_CHUNK_SIZE] 字符分块测量 → 找出可见范围 → 精确截断。
 */
fun measureSinglePage(
    cleanedText: String,
    config: com.example.hutaoappv1.data.model.ReaderConfig,
    textMeasurer: TextMeasurer,
    containerWidthPx: Int,
    containerHeightPx: Int,
    startOffset: Int,
    dpStatsMap: Map<Int, Int> = emptyMap()
): PageInfo {
    // The result is an empty page whose endOffset equals its start; searchBackward stops on empty
    // text, so this also ends a backward scan at the end of the text.
    if (startOffset >= cleanedText.length || containerWidthPx <= 0 || containerHeightPx <= 0) {
        return PageInfo("", startOffset, startOffset, false)
    }

    val style = buildReaderTextStyle(config)

    // 底部留点安全边距，避免末行下行与 LineBreak.Simple / CJK 行盒的细微差被裁。
    val bottomSafetyPx = measurePageBottomSafetyPx(textMeasurer, style, containerWidthPx)
    // The safety margin is removed from the height before layout, so a line that only fits within
    // the margin moves to the next page.
    val usableHeightPx = (containerHeightPx - bottomSafetyPx).coerceAtLeast(1)

    // 1. 分块测量（避免一次性处理全文）
    val chunkEnd = (startOffset + MEASURE_CHUNK_SIZE).coerceAtMost(cleanedText.length)
    // The slice is taken in cleaned-text coordinates; a start is a continuation exactly when the
    // preceding character is not '\n', meaning the page starts mid-paragraph.
    val chunkText = cleanedText.substring(startOffset, chunkEnd)

    // 2. 判断是续文页（当前段落的开头不是 \n 也不是文本起始）
    val isContinuation = startOffset > 0 && cleanedText[startOffset - 1] != '\n'

    // 3. 计算段落索引偏移，使 DP 统计与全局段落索引对齐
    val globalDpIdxOffset = computeGlobalDpIdxOffset(cleanedText, startOffset, isContinuation)

    // No highlight or last-paragraph flag is passed; neither changes how annotatedOffsetToOriginal
    // counts characters, so the mapping stays aligned.
    val annotatedStr = buildReaderAnnotatedString(
        chunkText, config, 
        isContinuation = isContinuation,
        dpStatsMap = dpStatsMap,
        globalDpIdxOffset = globalDpIdxOffset
    )

    // 4. 在容器宽高约束下测量，确认 hasVisualOverflow
    val layoutResult = try {
        // maxHeight bounds the layout, so hasVisualOverflow is true exactly when the rendered
        // slice is taller than usableHeightPx.
        textMeasurer.measure(
            text = annotatedStr,
            style = style,
            constraints = Constraints(maxWidth = containerWidthPx, maxHeight = usableHeightPx)
        )
    } catch (_: Exception) {
        // 测量崩溃（空字符串、异常等），返回安全默认值
        val trimmed = chunkText.trimEnd()
        // If measuring throws, the whole slice becomes the page and endOffset jumps to the slice
        // end, so paging still moves forward.
        return PageInfo(
            text = trimmed,
            startOffset = startOffset,
            endOffset = chunkEnd,
            isContinuation = isContinuation,
            isLastParagraphContinued = computeLastParagraphContinued(cleanedText, startOffset, trimmed)
        )
    }

    // 5. 找最后一行可见 AnnotatedString 偏移 → 映射回原始文本偏移
    val visibleOffset = if (layoutResult.hasVisualOverflow) {
        findLastVisibleOffset(layoutResult, usableHeightPx)
    } else {
        // With no overflow the whole rendered slice fits, and the original end is taken directly
        // as the slice length.
        annotatedStr.length
    }

    // === 空文本保护 ===
    // 如果 visibleOffset == 0（第一行本身就放不下），强制带出至少一行文本，
    // 防止 endOffset == startOffset 导致阅读器完全无法向后翻页（死锁）。
    val originalVisibleEnd = if (layoutResult.hasVisualOverflow) {
        // The rendered offset is converted back to cleaned-text coordinates before any substring
        // is taken.
        annotatedOffsetToOriginal(
            visibleOffset, chunkText, config, isContinuation,
            dpStatsMap = dpStatsMap,
            globalDpIdxOffset = globalDpIdxOffset
        )
    } else {
        chunkText.length
    }

    // A non-positive end would leave endOffset == startOffset and stop paging, so at least the
    // first laid-out line is forced onto the page.
    return if (originalVisibleEnd <= 0) {
        // 第一行放不下，使用 TextLayoutResult.getLineEnd(0) 作为安全下限
        val fallbackAnnotatedEnd = layoutResult.getLineEnd(0).coerceAtLeast(1)
        val fallbackOriginalEnd = annotatedOffsetToOriginal(
            fallbackAnnotatedEnd, chunkText, config, isContinuation,
            dpStatsMap = dpStatsMap,
            globalDpIdxOffset = globalDpIdxOffset
        ).coerceAtLeast(1)
        // Trailing whitespace, including a captured paragraph '\n', is removed from the displayed
        // text only.
        val visibleText = chunkText.substring(0, fallbackOriginalEnd.coerceAtMost(chunkText.length)).trimEnd()
        // endOffset 必须大于 startOffset：按未 trim 的可见长度推进，并跳过紧随的换行符，防止翻页停滞。
        var safelyAdvancedEndOffset = startOffset + fallbackOriginalEnd
        // Skipping '\n' makes the next page start at a paragraph start. For example, if the page
        // ends at 100 and index 100 is '\n', endOffset becomes 101, so the next page is not a
        // continuation.
        while (safelyAdvancedEndOffset < cleanedText.length && cleanedText[safelyAdvancedEndOffset] == '\n') {
            safelyAdvancedEndOffset++
        }
        
        PageInfo(
            text = visibleText,
            startOffset = startOffset,
            endOffset = safelyAdvancedEndOffset,
            isContinuation = isContinuation,
            isLastParagraphContinued = computeLastParagraphContinued(cleanedText, startOffset, visibleText)
        )
    } else {
        // The displayed text is trimmed, but endOffset below uses the untrimmed length, so trimmed
        // characters are never shown again on the next page.
        val visibleText = chunkText.substring(0, originalVisibleEnd).trimEnd()
        
        // endOffset 按原始可见长度计算（不受 trimEnd 影响），并跳过紧随的换行符。
        var safelyAdvancedEndOffset = startOffset + originalVisibleEnd
        // Same '\n' skip as in the fallback branch, so both branches leave the next page at a
        // paragraph start.
        while (safelyAdvancedEndOffset < cleanedText.length && cleanedText[safelyAdvancedEndOffset] == '\n') {
            safelyAdvancedEndOffset++
        }

        PageInfo(
            text = visibleText,
            startOffset = startOffset,
            endOffset = safelyAdvancedEndOffset,
            isContinuation = isContinuation,
            isLastParagraphContinued = computeLastParagraphContinued(cleanedText, startOffset, visibleText)
        )
    }
}

/**
 * 判断页面末段是否为续文（紧接下一页开头，不应显示 DP 统计）。
 * 条件：截取范围之后有更多内容，且该内容的第一个字符不是 \n。
 */
private fun computeLastParagraphContinued(
    cleanedText: String,
    startOffset: Int,
    pageText: String
): Boolean {
    // Because the trimmed length is used, a page whose slice ended with its paragraph's '\n' is
    // checked at that '\n' and counts as not continued.
    if (pageText.isEmpty()) return false
    val endOffset = startOffset + pageText.length
    // A page reaching the end of the text never continues.
    if (endOffset >= cleanedText.length) return false
    val nextFirst = cleanedText[endOffset]
    return nextFirst != '\n'
}

// -----------------------------------------------------------------
//  5. 往回翻页测量
// -----------------------------------------------------------------

/**
 * 从指定位置往回测量上一页的起始和结束偏移。
 *
 * 通过向前搜索定位 [currentStartOffset] 前一页的 startOffset，再用 [measureSinglePage]
 * 找到该页完整的 endOffset。
 *
 * @param cleanedText 清理后的全文
 * @param config 阅读器配置
 * @param textMeasurer Compose 文本测量器
 * @param containerWidthPx 容器宽度（像素）
 * @param containerHeightPx 容器高度（像素）
 * @param currentStartOffset 当前页的起始偏移
 * @param avgCharsPerPage 预估的每页平均字符数（用于加速搜索，默认 400）
 * @return 上一页的 PageInfo，或 null（当前已是本章第一页或未找到上一页）
 */
fun measurePreviousPage(
    cleanedText: String,
    config: com.example.hutaoappv1.data.model.ReaderConfig,
    textMeasurer: TextMeasurer,
    containerWidthPx: Int,
    containerHeightPx: Int,
    currentStartOffset: Int,
    avgCharsPerPage: Int = DEFAULT_AVG_CHARS_PER_PAGE,
    dpStatsMap: Map<Int, Int> = emptyMap()
): PageInfo? {
    // Offset 0 is the first page, so there is no previous page.
    if (currentStartOffset <= 0) return null

    // 第一层：用平均字数估算可能的上页范围
    val estimatorWindow = (avgCharsPerPage * 1.5).toInt().coerceAtLeast(200)
    
    // 优先在紧凑缓冲池内寻找
    val estimatorPage = searchBackward(
        cleanedText, config, textMeasurer, containerWidthPx, containerHeightPx,
        currentStartOffset, estimatorWindow, dpStatsMap
    )
    // The default average of 400 gives a 600-character window; a larger window of
    // MEASURE_CHUNK_SIZE is tried only if the small search finds nothing.
    if (estimatorPage != null) return estimatorPage

    // 第二层：扩大窗口到 MEASURE_CHUNK_SIZE 再搜索一次
    return searchBackward(
        cleanedText, config, textMeasurer, containerWidthPx, containerHeightPx,
        currentStartOffset, MEASURE_CHUNK_SIZE, dpStatsMap
    )
}

/**
 * 从 [currentStartOffset] 之前 [windowSize] 字符处的段首起正向逐页测量，
 * 找出紧接当前页之前的那一页。
 */
private fun searchBackward(
    cleanedText: String,
    config: com.example.hutaoappv1.data.model.ReaderConfig,
    textMeasurer: TextMeasurer,
    containerWidthPx: Int,
    containerHeightPx: Int,
    currentStartOffset: Int,
    windowSize: Int,
    dpStatsMap: Map<Int, Int> = emptyMap()
): PageInfo? {
    // lastIndexOf searches backward from searchFrom, so the cursor moves to the start of the
    // paragraph containing searchFrom. The first measured page therefore never starts
    // mid-paragraph.
    val searchFrom = (currentStartOffset - windowSize).coerceAtLeast(0)
    
    // 从段首开始测量，避免从段落中间起跳导致分页与正向不一致
    val safeCursor = if (searchFrom > 0) {
        val nl = cleanedText.lastIndexOf('\n', searchFrom)
        if (nl >= 0) nl + 1 else 0
    } else {
        0
    }
    
    var startAt = safeCursor
    var prevPageInfo: PageInfo? = null
    
    // Pages are measured forward exactly as forward paging would, and each one's endOffset becomes
    // the next start.
    while (startAt < currentStartOffset) {
        val info = measureSinglePage(cleanedText, config, textMeasurer, containerWidthPx, containerHeightPx, startAt, dpStatsMap)
        // An empty page or an endOffset that did not move ends the scan; the last complete page
        // found so far, if any, is returned.
        if (info.text.isEmpty()) break
        
        // 防护死循环：如果展开导致 endOffset 竟然没有相对往前走，强行打断
        if (info.endOffset <= startAt) break
        
        // 该页恰好结束于当前页起点，即为上一页
        if (info.endOffset == currentStartOffset) {
            // A page ending exactly at the current start is the previous page.
            return info
        } else if (info.endOffset < currentStartOffset) {
            // 尚未到达当前页起点，继续向后测量
            prevPageInfo = info
            startAt = info.endOffset
        } else {
            // 越过了当前页起点：该页从当前页之前开始，仍作为上一页返回
            if (info.startOffset < currentStartOffset) return info
            break
        }
    }
    
    // The result is null when the first measured page already stopped the scan;
    // measurePreviousPage then retries with the wider window.
    return prevPageInfo
}

// -----------------------------------------------------------------
//  6. 内部辅助方法
// -----------------------------------------------------------------

/**
 * 在 TextLayoutResult 中找出最后一个完全可见（不包括被截断）的行的末尾偏移。
 */
private fun findLastVisibleOffset(
    layoutResult: TextLayoutResult,
    containerHeightPx: Int
): Int {
    // Lines are scanned from the last one upward; the first whose bottom fits supplies its end
    // offset. For example, with height 600 and line bottoms 580 and 620, the end of the 580 line
    // is returned.
    for (lineIndex in layoutResult.lineCount - 1 downTo 0) {
        val lineBottom = layoutResult.getLineBottom(lineIndex)
        // 容忍 0.5px 的浮点误差，避免贴边误判
        if (lineBottom < containerHeightPx + 0.5f) {
            return layoutResult.getLineEnd(lineIndex)
        }
    }
    // Zero means not even the first line fits; measureSinglePage then falls back to forcing in one
    // line.
    return 0
}

/**
 * 测量首页顶部 UI（章节名 + 评分）的高度，用于正确计算首页内容区。
 */
fun measureFirstPageHeaderHeight(
    textMeasurer: TextMeasurer,
    containerWidthPx: Int,
    title: String,
    rating: ArticleRating?,
    config: com.example.hutaoappv1.data.model.ReaderConfig,
    density: Float = 1f
): Int {
    // A blank title gives no header at all, even when a rating is present.
    if (title.isBlank()) return 0

    val fontFamily = config.fontFamily
    var totalHeight = 0

    // 评分区
    if (rating != null) {
        // The score line is 1.5 × font size in bold, and its height is raised to at least 0.55 ×
        // fontSize × density pixels.
        val scoreStyle = TextStyle(
            fontSize = (config.fontSize * 1.5f).sp,
            fontWeight = FontWeight.Bold,
            fontFamily = fontFamily
        )
        val scoreResult = textMeasurer.measure(
            text = AnnotatedString(String.format("%.1f", rating.score)),
            style = scoreStyle,
            constraints = Constraints(maxWidth = containerWidthPx)
        )
        totalHeight += scoreResult.size.height.coerceAtLeast(
            (config.fontSize * 0.55f * density).toInt()
        )

        // 介绍文本
        if (rating.intro.isNotBlank()) {
            // The intro and the "人评分" count line are both measured at 70% of the container width.
            val introStyle = TextStyle(
                fontSize = (config.fontSize * 0.7f).sp,
                fontFamily = fontFamily,
                lineHeight = (config.fontSize * 0.95f).sp
            )
            val introWidth = (containerWidthPx * 0.7f).toInt()
            val introResult = textMeasurer.measure(
                text = AnnotatedString(rating.intro),
                style = introStyle,
                constraints = Constraints(maxWidth = introWidth)
            )

            // "xxx 人评分"
            val countStyle = TextStyle(
                fontSize = (config.fontSize * 0.75f).sp,
                fontFamily = fontFamily
            )
            val countResult = textMeasurer.measure(
                text = AnnotatedString("${rating.scoreNum} 人评分"),
                style = countStyle,
                constraints = Constraints(maxWidth = introWidth)
            )

            // The header keeps whichever is taller: the score height, or 4dp plus the intro and
            // count heights stacked.
            totalHeight = maxOf(
                (4 * density).toInt() + introResult.size.height + countResult.size.height,
                totalHeight
            )
        }
        // A gap of 0.6 × fontSize × density pixels follows the rating block.
        totalHeight += (config.fontSize * 0.6f * density).toInt()
    }

    // 章节名
    val titleStyle = TextStyle(
        fontSize = (config.fontSize * 1.4f).sp,
        fontWeight = FontWeight.Bold,
        fontFamily = fontFamily,
        lineHeight = (config.fontSize * 1.4f * 1.3f).sp
    )
    // The title wraps at full container width, with line height 1.3 × its 1.4× font size, so long
    // titles add lines.
    val titleResult = textMeasurer.measure(
        text = AnnotatedString(title),
        style = titleStyle,
        constraints = Constraints(maxWidth = containerWidthPx)
    )
    totalHeight += titleResult.size.height
    // A final gap of fontSize × density pixels follows the title. For example, font size 18 at
    // density 2 adds 36px.
    totalHeight += (config.fontSize * 1.0f * density).toInt()

    return totalHeight
}
