/*
 * Lays out text into lines and positioned glyphs on a canvas, returning a CanvasReaderLayout with
 * per-glyph coordinates, line records, merged badge rectangles and the offset where layout
 * stopped. layout splits the text at '\n' into paragraphs and, for each paragraph, repeatedly
 * calls buildLine. buildLine greedily adds measured characters until the width is exceeded, then
 * applies punctuation hanging, Latin word back-off and opening-bracket trimming. positionGlyphs
 * then assigns x positions and, when justifying, spreads leftover width across gaps. Annotated
 * ranges are measured as one badge block and split evenly into glyphs sharing a cluster id, so
 * justification never opens gaps inside them. Layout stops at the first line that would cross
 * heightPx, and endOffset marks the first unplaced character.
 */
package com.example.hutaoappv1.ui.reader_v3.layout

import android.text.TextPaint
import androidx.compose.ui.geometry.Rect
import kotlin.math.max

/**
 * 自写文本排版引擎：逐段、逐行、逐字推进，记录每个 glyph 的 baseline / char index。
 * 简化版中文优先排版规则：
 * - 行首避头标点（句末标点、闭合括号、分隔符可微幅 hanging）
 * - 行尾避尾标点（开括号等左括号/引号前缀禁止挂在行尾）
 * - **ASCII 英文单词**：一行放不下时把整段 Latin 词整体换到下一行，避免「word|bro」断在词中间
 */
object CanvasTextLayoutEngine {

    /** 行首禁排标点（放不下时可悬挂在上一行末尾）。 */
    private val forbiddenLineStartPunctuation = setOf(
        '，', '。', '、', '；', '：', '！', '？',
        '）', '】', '》', '」', '』',
        ',', '.', ';', ':', '!', '?', ')', ']', '}', '%', '…',
    )

    /** 行尾禁排标点（末字不得落在行尾）。 */
    private val forbiddenLineEndPunctuation = setOf(
        '（', '【', '《', '「', '『',
        '(', '[', '{',
    )

    /** 内联绘制徽标的内边距比例（相对当前 fontSize）。 */
    private const val BADGE_HORIZONTAL_PADDING_FACTOR = 0.24f
    /**
     * Applied to both the top and bottom of a badge rect, insetting it from the line box: with
     * fontSizePx 40 each edge moves in by 4px.
     */
    private const val BADGE_VERTICAL_PADDING_FACTOR = 0.1f

    /** 一次完整排版。heightPx 为可用高度（默认无限高）。 */
    fun layout(
        text: String,
        style: CanvasReaderStyle,
        widthPx: Int,
        heightPx: Int = Int.MAX_VALUE,
        paragraphIndexOffset: Int = 0,
        isContinuation: Boolean = false,
        dpAnnotations: List<CanvasDpAnnotation> = emptyList(),
    ): CanvasReaderLayout {
        // Empty text or a non-positive size gives an empty layout with endOffset 0, and
        // hasOverflow is true whenever text is non-empty, so nothing counts as consumed.
        if (text.isEmpty() || widthPx <= 0 || heightPx <= 0) {
            return CanvasReaderLayout(
                text = text,
                width = widthPx.toFloat(),
                height = heightPx.toFloat(),
                lines = emptyList(),
                glyphs = emptyList(),
                dpBadges = emptyList(),
                endOffset = 0,
                hasOverflow = text.isNotEmpty(),
            )
        }

        // One paint is shared by every width measurement and the baseline calculation below, so
        // all glyphs use the same size and typeface.
        val basePaint = textPaint(style)
        val lineHeight = style.lineHeightPx
        val paragraphRanges = splitParagraphs(text)
        val lines = mutableListOf<CanvasReaderLine>()
        val glyphBoxes = mutableListOf<CanvasGlyphBox>()
        // Insertion order keeps badges in order of first appearance; the key includes the range,
        // so the same dpIndex at two ranges yields two boxes.
        val dpRectByKey = linkedMapOf<DpBadgeKey, Rect>()
        var currentTop = 0f
        var lineIndex = 0
        // Once hasMore is set, every remaining paragraph is skipped; consumedOffset holds the
        // index just past the last placed content.
        var hasMore = false
        var consumedOffset = 0

        paragraphRanges.forEachIndexed { paragraphIndex, range ->
            if (hasMore) return@forEachIndexed
            val paragraphIndexFinal = paragraphIndexOffset + paragraphIndex
            val pStart = range.start
            val pEnd = range.end
            val paragraphText = text.substring(pStart, pEnd)
            // Only annotations lying wholly inside this paragraph are kept; one spanning a '\n' is
            // ignored and its characters lay out as plain text.
            val paragraphAnnotations = dpAnnotations.filter {
                it.start >= pStart && it.end <= pEnd
            }
            // Blank paragraphs from consecutive '\n' return before the spacing step at the end of
            // this lambda, so they add neither a line nor paragraph spacing.
            if (paragraphText.isEmpty()) {
                consumedOffset = pEnd.coerceAtLeast(consumedOffset)
                return@forEachIndexed
            }

            var lineStart = pStart
            var firstLineInParagraph = true
            while (lineStart < pEnd) {
                val isFirstLine = firstLineInParagraph
                // A continuation call treats its first paragraph as already begun on an earlier
                // page, so that paragraph's first line gets no indent.
                val indent = if (isFirstLine && !(isContinuation && paragraphIndex == 0)) {
                    style.firstLineIndentPx
                } else {
                    0f
                }
                val lineBuild = buildLine(
                    text = text,
                    paragraphEnd = pEnd,
                    start = lineStart,
                    indent = indent,
                    maxWidth = widthPx.toFloat(),
                    paint = basePaint,
                    style = style,
                    paragraphDp = paragraphAnnotations,
                )
                if (lineBuild.end <= lineStart && lineStart < pEnd) {
                    // 极端窄屏兜底：至少前进一个字符，避免死循环。
                    lineBuild.end = (lineStart + 1).coerceAtMost(pEnd)
                }

                val lineTop = currentTop
                val lineBottom = lineTop + lineHeight
                // The first line is placed even if it is taller than heightPx, so each call
                // advances by at least one line; any later line crossing the bottom stops the
                // layout, leaving consumedOffset at this line's start.
                if (lineBottom > heightPx && lines.isNotEmpty()) {
                    hasMore = true
                    return@forEachIndexed
                }

                val isLastLineInParagraph = lineBuild.end >= pEnd
                // Centres the ascent–descent box in the line: with lineHeight 60, ascent -40 and
                // descent 10, baseline = top + (60 + 30) / 2 = top + 45, so the text spans top+5
                // to top+55.
                val baseline = lineTop + (lineHeight - (basePaint.descent() + basePaint.ascent())) / 2f
                val placedGlyphs = positionGlyphs(
                    rawGlyphs = lineBuild.glyphs,
                    paint = basePaint,
                    style = style,
                    indent = lineBuild.indent,
                    lineTop = lineTop,
                    baseline = baseline,
                    lineBottom = lineBottom,
                    paragraphIndex = paragraphIndexFinal,
                    maxWidth = widthPx.toFloat(),
                    isLastLineInParagraph = isLastLineInParagraph,
                )

                lines += CanvasReaderLine(
                    lineIndex = lineIndex,
                    paragraphIndex = paragraphIndexFinal,
                    start = lineStart,
                    end = lineBuild.end,
                    top = lineTop,
                    baseline = baseline,
                    bottom = lineBottom,
                    glyphs = placedGlyphs,
                    isParagraphLastLine = isLastLineInParagraph,
                )
                glyphBoxes += placedGlyphs
                // Each annotation's glyphs on this line give a rect widened by 0.16 fontSize on
                // each side; if trimming splits a badge over several lines, the per-line rects are
                // unioned into a single box covering all of them.
                paragraphAnnotations.forEach { ann ->
                    val annGlyphs = placedGlyphs.filter { g ->
                        g.charIndex in ann.start until ann.end
                    }
                    if (annGlyphs.isNotEmpty()) {
                        val left = annGlyphs.minOf { it.x } - style.fontSizePx * 0.16f
                        val right = annGlyphs.maxOf { it.x + it.advance } + style.fontSizePx * 0.16f
                        val top = lineTop + style.fontSizePx * BADGE_VERTICAL_PADDING_FACTOR
                        val bottom = lineBottom - style.fontSizePx * BADGE_VERTICAL_PADDING_FACTOR
                        val key = DpBadgeKey(
                            dpIndex = ann.dpIndex,
                            annotationStart = ann.start,
                            annotationEnd = ann.end,
                        )
                        dpRectByKey[key] = dpRectByKey[key]?.unionCompose(
                            Rect(left, top, right, bottom),
                        ) ?: Rect(left, top, right, bottom)
                    }
                }

                lineStart = lineBuild.end
                consumedOffset = lineStart
                currentTop = lineBottom
                lineIndex += 1
                firstLineInParagraph = false
            }

            // 段落之间留出段间距。
            if (paragraphIndex != paragraphRanges.lastIndex) {
                // 跳过段间吞掉的那一个 \n。
                consumedOffset = (pEnd + 1).coerceAtMost(text.length)
                // Spacing follows every paragraph except the last; if it pushes past heightPx,
                // consumedOffset is already pEnd + 1, so the next page starts at the next
                // paragraph.
                currentTop += style.paragraphSpacingPx
                if (currentTop > heightPx && lines.isNotEmpty()) {
                    hasMore = true
                }
            }
        }

        // When everything fit, endOffset covers the whole text, including a trailing '\n' that has
        // no paragraph range.
        if (!hasMore) consumedOffset = text.length
        val dpBadgeBoxes = dpRectByKey.map { (key, rect) ->
            CanvasDpBadgeBox(
                dpIndex = key.dpIndex,
                annotationStart = key.annotationStart,
                annotationEnd = key.annotationEnd,
                rect = rect,
            )
        }

        return CanvasReaderLayout(
            text = text,
            width = widthPx.toFloat(),
            height = heightPx.toFloat(),
            lines = lines,
            glyphs = glyphBoxes,
            dpBadges = dpBadgeBoxes,
            endOffset = consumedOffset.coerceIn(0, text.length),
            hasOverflow = hasMore || consumedOffset < text.length,
        )
    }

    /** 仅测算某段文本占用的高度。 */
    fun measureHeight(
        text: String,
        style: CanvasReaderStyle,
        widthPx: Int,
        paragraphIndexOffset: Int = 0,
        dpAnnotations: List<CanvasDpAnnotation> = emptyList(),
    ): Int {
        val layout = layout(
            text = text,
            style = style,
            widthPx = widthPx,
            heightPx = Int.MAX_VALUE,
            paragraphIndexOffset = paragraphIndexOffset,
            isContinuation = false,
            dpAnnotations = dpAnnotations,
        )
        // Only the bottom of the last line counts, so spacing after the final paragraph is
        // excluded; an empty layout measures 0.
        return (layout.lines.lastOrNull()?.bottom ?: 0f).toIntPx()
    }

    // region 内部实现

    private data class ParagraphRange(val start: Int, val end: Int)

    /**
     * Splits on each '\n', excluding it: "a\n\nb" gives (0,1), (2,2), (3,4); a leading '\n' gives
     * (0,0), and a trailing one adds no empty final range.
     */
    private fun splitParagraphs(text: String): List<ParagraphRange> {
        if (text.isEmpty()) return emptyList()
        val ranges = mutableListOf<ParagraphRange>()
        var cursor = 0
        while (cursor <= text.length) {
            val nl = text.indexOf('\n', cursor)
            if (nl < 0) {
                if (cursor < text.length) ranges += ParagraphRange(cursor, text.length)
                break
            }
            ranges += ParagraphRange(cursor, nl)
            cursor = nl + 1
        }
        return ranges
    }

    /**
     * width is the drawn width, while advance adds letterSpacingPx and is what moves the pen.
     */
    private data class RawGlyph(
        val char: Char,
        val charIndex: Int,
        val width: Float,
        val advance: Float,
        /** 同一徽标内的字共享 clusterId，两端对齐时其间不插空；-1 表示普通单字符 */
        val clusterId: Int = -1,
    )

    private data class DpBadgeKey(
        val dpIndex: Int,
        val annotationStart: Int,
        val annotationEnd: Int,
    )

    private fun Rect.unionCompose(other: Rect): Rect = Rect(
        left = kotlin.math.min(left, other.left),
        top = kotlin.math.min(top, other.top),
        right = kotlin.math.max(right, other.right),
        bottom = kotlin.math.max(bottom, other.bottom),
    )

    /**
     * end is mutable so layout can force progress when a build returns no forward movement.
     */
    private data class LineBuildResult(
        var end: Int,
        val indent: Float,
        val glyphs: List<RawGlyph>,
    )

    private fun buildLine(
        text: String,
        paragraphEnd: Int,
        start: Int,
        indent: Float,
        maxWidth: Float,
        paint: TextPaint,
        style: CanvasReaderStyle,
        paragraphDp: List<CanvasDpAnnotation>,
    ): LineBuildResult {
        val glyphs = mutableListOf<RawGlyph>()
        var x = indent
        var index = start
        /**
         * Cluster ids are seeded from the line start and bumped per badge; they only need to
         * differ within a line, because positionGlyphs compares neighbours only.
         */
        var nextClusterId = start
        while (index < paragraphEnd) {
            val ch = text[index]
            // A badge is recognised only when the cursor lands exactly on its start, so a line
            // beginning inside an annotation lays the rest out as single characters.
            val dpAt = paragraphDp.firstOrNull { it.start == index }
            val glyphWidth = if (dpAt != null) {
                measureBadgeWidth(text.substring(dpAt.start, dpAt.end), paint, style)
            } else {
                paint.measureText(ch.toString())
            }
            val advance = glyphWidth + style.letterSpacingPx
            // Order matters: the hung punctuation is appended before the word and bracket trims,
            // so the Latin check looks at the character after it.
            if (x + advance > maxWidth && glyphs.isNotEmpty()) {
                // 当前字放不下：到此为止；标点可微幅 hanging 避免孤行
                if (dpAt == null && isForbiddenLineStartPunctuation(ch) && canHangPunctuation(
                        x,
                        advance,
                        maxWidth,
                        style,
                    )
                ) {
                    glyphs += RawGlyph(ch, index, glyphWidth, advance)
                    index += 1
                }
                trimTrailingAsciiWordForWrap(text, glyphs, index, start)
                trimTrailingForbiddenLineEndPunctuation(glyphs, start)
                break
            }
            // The first glyph is wider than the line: it (or the whole badge) is placed anyway and
            // the line ends, so every call makes progress.
            if (glyphs.isEmpty() && x + advance > maxWidth) {
                // 极窄屏：单字塞不进，也至少放一个。
                if (dpAt != null) {
                    appendBadgeGlyphs(text, glyphs, dpAt, glyphWidth, advance, nextClusterId)
                    index = dpAt.end
                    break
                }
                glyphs += RawGlyph(ch, index, glyphWidth, advance)
                index += 1
                break
            }
            if (dpAt != null) {
                appendBadgeGlyphs(text, glyphs, dpAt, glyphWidth, advance, nextClusterId)
                x += advance
                index = dpAt.end
                nextClusterId += 1
            } else {
                glyphs += RawGlyph(ch, index, glyphWidth, advance)
                x += advance
                index += 1
            }
        }
        /**
         * end follows the last kept glyph, so anything removed by the trims starts the next line.
         */
        val end = if (glyphs.isNotEmpty()) glyphs.last().charIndex + 1 else index
        return LineBuildResult(end = end, indent = indent, glyphs = glyphs)
    }

    private fun appendBadgeGlyphs(
        text: String,
        glyphs: MutableList<RawGlyph>,
        dp: CanvasDpAnnotation,
        badgeWidth: Float,
        badgeAdvance: Float,
        clusterId: Int,
    ) {
        // The badge width is shared evenly: a 60px badge over 3 characters gives each 20px,
        // keeping the summed advances equal to the measured badge.
        val n = (dp.end - dp.start).coerceAtLeast(1)
        val partWidth = badgeWidth / n
        val partAdvance = badgeAdvance / n
        for (p in dp.start until dp.end) {
            glyphs += RawGlyph(
                char = text[p],
                charIndex = p,
                width = partWidth,
                advance = partAdvance,
                clusterId = clusterId,
            )
        }
    }

    private fun isLatinLetterOrDigit(c: Char): Boolean =
        c in 'A'..'Z' || c in 'a'..'z' || c in '0'..'9'

    /**
     * 溢出时若正在斩断 Latin 单词（断点与行末均为 Latin 字母/数字），回退到该词起点，整词换行。
     * 仅在同一行已有输出时生效（极窄屏首字兜底除外）。
     */
    private fun trimTrailingAsciiWordForWrap(
        text: String,
        glyphs: MutableList<RawGlyph>,
        overflowIndex: Int,
        lineStart: Int,
    ) {
        // Backs off only when both the overflowing character and the last kept glyph are Latin
        // letters or digits, i.e. a word would be cut.
        if (glyphs.isEmpty()) return
        val nextChar = text.getOrNull(overflowIndex) ?: return
        if (!isLatinLetterOrDigit(nextChar)) return
        if (!isLatinLetterOrDigit(glyphs.last().char)) return
        var wordStart = overflowIndex
        // Scans back through the source text, never before lineStart, to the start of that word:
        // for "the bro|wn", wordStart lands on 'b'.
        while (wordStart > lineStart && isLatinLetterOrDigit(text[wordStart - 1])) {
            wordStart -= 1
        }
        // If the word began at or before the line's first glyph, backing off would empty the line,
        // so the word is broken instead.
        if (glyphs.first().charIndex >= wordStart) return
        // Always keeps at least one glyph, even if it belongs to the word.
        while (glyphs.isNotEmpty() && glyphs.last().charIndex >= wordStart && glyphs.size > 1) {
            glyphs.removeAt(glyphs.lastIndex)
        }
    }

    private fun isForbiddenLineStartPunctuation(char: Char): Boolean =
        char in forbiddenLineStartPunctuation

    private fun isForbiddenLineEndPunctuation(char: Char): Boolean =
        char in forbiddenLineEndPunctuation

    /** 标点越出右边距不超过 ~0.65 字宽时允许 hanging。 */
    private fun canHangPunctuation(
        currentX: Float,
        advance: Float,
        maxWidth: Float,
        style: CanvasReaderStyle,
    ): Boolean {
        // fontSizePx 40 allows up to 26px overhang: with maxWidth 400 and advance 40, x = 385
        // hangs (25px) but x = 390 does not (30px).
        val overflow = currentX + advance - maxWidth
        return overflow <= style.fontSizePx * 0.65f
    }

    private fun trimTrailingForbiddenLineEndPunctuation(
        glyphs: MutableList<RawGlyph>,
        lineStart: Int,
    ) {
        // Moves trailing opening brackets to the next line, but never drops the only glyph or the
        // glyph at the line start.
        while (glyphs.size > 1 &&
            isForbiddenLineEndPunctuation(glyphs.last().char) &&
            glyphs.last().charIndex > lineStart
        ) {
            glyphs.removeAt(glyphs.lastIndex)
        }
    }

    private fun positionGlyphs(
        rawGlyphs: List<RawGlyph>,
        paint: TextPaint,
        style: CanvasReaderStyle,
        indent: Float,
        lineTop: Float,
        baseline: Float,
        lineBottom: Float,
        paragraphIndex: Int,
        maxWidth: Float,
        isLastLineInParagraph: Boolean,
    ): List<CanvasGlyphBox> {
        if (rawGlyphs.isEmpty()) return emptyList()
        // Slack is clamped at zero, so a line widened by hanging punctuation is left as measured
        // rather than compressed.
        val baseSum = rawGlyphs.sumOf { it.advance.toDouble() }.toFloat()
        val contentWidth = indent + baseSum
        val slack = (maxWidth - contentWidth).coerceAtLeast(0f)
        // Gaps are counted only between glyphs of different clusters; glyphs inside one badge stay
        // packed.
        val gapCount = rawGlyphs.indices.count { i ->
            i < rawGlyphs.lastIndex &&
                !isSameClusterAs(rawGlyphs[i], rawGlyphs[i + 1])
        }
        // The last line of a paragraph, and a line that is a single glyph or a single badge, stay
        // left-aligned.
        val shouldJustify = style.justify && !isLastLineInParagraph && gapCount > 0
        // Example: maxWidth 400, indent 0, advances summing to 370 over 10 single glyphs gives 9
        // gaps and 30 / 9 ≈ 3.33px extra after each glyph but the last.
        val extraPerGap = if (shouldJustify) slack / gapCount else 0f

        val placed = mutableListOf<CanvasGlyphBox>()
        var x = indent
        rawGlyphs.forEachIndexed { i, raw ->
            val isInterClusterGap = i < rawGlyphs.lastIndex &&
                !isSameClusterAs(raw, rawGlyphs[i + 1])
            val extra = if (shouldJustify && isInterClusterGap) extraPerGap else 0f
            val finalAdvance = raw.advance + extra
            placed += CanvasGlyphBox(
                char = raw.char,
                charIndex = raw.charIndex,
                paragraphIndex = paragraphIndex,
                x = x,
                baseline = baseline,
                width = raw.width,
                advance = finalAdvance,
                top = lineTop,
                bottom = lineBottom,
            )
            x += finalAdvance
        }
        return placed
    }

    /**
     * clusterId -1 never matches, so ordinary characters always count as separate clusters.
     */
    private fun isSameClusterAs(a: RawGlyph, b: RawGlyph): Boolean =
        a.clusterId >= 0 && a.clusterId == b.clusterId

    private fun measureBadgeWidth(
        text: String,
        paint: TextPaint,
        style: CanvasReaderStyle,
    ): Float {
        val textWidth = paint.measureText(text)
        val horizontalPadding = style.fontSizePx * BADGE_HORIZONTAL_PADDING_FACTOR
        // The width has a floor of 1.18 fontSize: with fontSizePx 40 and text width 20, 20 + 19.2
        // = 39.2 is raised to 47.2.
        return max(textWidth + horizontalPadding * 2f, style.fontSizePx * 1.18f)
    }

    // endregion

    fun textPaint(style: CanvasReaderStyle): TextPaint = TextPaint(
        TextPaint.ANTI_ALIAS_FLAG or TextPaint.SUBPIXEL_TEXT_FLAG,
    ).apply {
        textSize = style.fontSizePx
        color = 0xFF000000.toInt()
        typeface = style.typeface
    }
}
