/*
 * Splits cleaned article text into screen pages by measuring it with Compose's TextMeasurer. Text
 * is cleaned so each line is one paragraph. buildReaderAnnotatedString renders a span of that text
 * with indents, paragraph-gap newlines and tappable comment-count suffixes. measureSinglePage lays
 * out up to MEASURE_CHUNK_SIZE characters from an offset and maps the last visible annotated
 * offset back to plain text through annotatedOffsetToOriginal, so both must insert the same
 * characters in the same order. measurePreviousPage finds the preceding page by paging forward
 * from an earlier paragraph start, and measureFirstPageHeaderHeight reports the height of the
 * title and rating header.
 */
package com.example.hutaoappv1.ui.reader

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.LineHeightStyle
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.sp
import com.example.hutaoappv1.data.model.ArticleRating
import com.example.hutaoappv1.data.model.ReaderConfig
import kotlin.ranges.IntRange

/**
 * Most characters laid out in one measurement from a page start, so no page holds more than this.
 */
private const val MEASURE_CHUNK_SIZE = 3000
/**
 * Page-length guess when the caller gives none; measurePreviousPage then searches back 1.5 times
 * this, 600 characters.
 */
private const val DEFAULT_AVG_CHARS_PER_PAGE = 400

/** 段落点评点击的 StringAnnotation tag 标识 */
const val DP_CLICK_TAG = "dp_click"

/** "💬 N" 后缀前的分隔空格（EN SPACE） */
private const val DP_SUFFIX_CHAR = "\u2002"

/**
 * Collapses any run of blank or whitespace-only lines into one newline, then trims every line and
 * the whole text, so each newline afterwards separates two paragraphs; "a \n  \n\n b" becomes
 * "a\nb". The paragraph indexes below count these newlines.
 */
fun cleanText(fullText: String): String {
    return Regex("\\n\\s*\\n+").replace(fullText, "\n").split("\n").joinToString("\n") { it.trim() }.trim()
}

/** 构建 "💬N" 后缀文本 */
private fun dpSuffixText(count: Int): String = "$DP_SUFFIX_CHAR💬$count"

/**
 * Renders each line as one paragraph: indent, line text, optional comment suffix, then 1 plus the
 * extra spacing newlines. Paragraph i gets global index globalDpIdxOffset + i, which picks its
 * highlight and its count in dpStatsMap. annotatedOffsetToOriginal replays this exact layout, so
 * any change to the inserted characters must be made in both.
 */
fun buildReaderAnnotatedString(
    text: String, config: ReaderConfig, isContinuation: Boolean = false,
    dpStatsMap: Map<Int, Int> = emptyMap(), globalDpIdxOffset: Int = 0,
    highlightedDpRange: IntRange? = null, highlightColor: Color = Color.Transparent
): AnnotatedString {
    val indentStr = if (config.firstLineIndentEnabled) "\u3000".repeat(config.firstLineIndentCount) else ""
    val lines = text.split("\n")
    val paraSpaceExtraLines = computeParagraphSpacingNewlines(config)

    return buildAnnotatedString {
        for (i in lines.indices) {
            val globalDpIdx = globalDpIdxOffset + i
            val isHighlighted = highlightedDpRange != null && globalDpIdx in highlightedDpRange
                    && highlightColor != Color.Transparent

            // A span that begins mid-paragraph gets no indent on its first line, since that line
            // is not a paragraph start.
            if (!(i == 0 && isContinuation)) { if (indentStr.isNotEmpty()) append(indentStr) }

            // The highlight only adds a background span and inserts no characters, so offset
            // mapping ignores it.
            if (isHighlighted) { pushStyle(SpanStyle(background = highlightColor)) }
            append(lines[i])
            if (isHighlighted) { pop() }

            if (config.showDpIcon && dpStatsMap.isNotEmpty()) {
                val count = dpStatsMap[globalDpIdx]
                if (count != null && count > 0) {
                    val suffix = dpSuffixText(count)
                    // The annotation holds the global paragraph index as text, so a tap found
                    // under DP_CLICK_TAG tells which paragraph was hit; missing keys and counts of
                    // zero or less add nothing.
                    pushStringAnnotation(DP_CLICK_TAG, globalDpIdx.toString())
                    append(suffix)
                    pop()
                }
            }
            // No separator follows the last line.
            if (i < lines.lastIndex) { append("\n".repeat(1 + paraSpaceExtraLines)) }
        }
    }
}

/**
 * Returns the global index of the paragraph holding chunkStartOffset by counting earlier newlines;
 * "ab\ncd\nef" at offset 4 gives 1. Offsets of zero or less give 0.
 */
fun computeGlobalDpIdxOffset(fullCleanedText: String, chunkStartOffset: Int, isContinuation: Boolean = false): Int {
    if (chunkStartOffset <= 0) return 0
    val textBeforeChunk = fullCleanedText.substring(0, chunkStartOffset)
    return textBeforeChunk.count { it == '\n' }
}

/**
 * Walks forward past dpIndex newlines and returns that paragraph's first character, e.g. 3 for
 * dpIndex 1 in "ab\ncd". Negative indexes give 0; indexes past the last paragraph clamp to the
 * final character.
 */
fun paragraphDpIndexToCharOffset(fullCleanedText: String, dpIndex: Int): Int {
    if (fullCleanedText.isBlank()) return 0
    val targetParaIndex = dpIndex.coerceAtLeast(0)
    var currentParaIndex = 0
    var charPos = 0
    while (charPos < fullCleanedText.length && currentParaIndex < targetParaIndex) {
        if (fullCleanedText[charPos] == '\n') currentParaIndex++
        charPos++
    }
    return charPos.coerceIn(0, fullCleanedText.length - 1)
}

/** 将带缩进、点评后缀与段间空行的标注文本偏移映射回原文偏移 */
private fun annotatedOffsetToOriginal(
    annotatedOffset: Int, originalText: String, config: ReaderConfig,
    isContinuation: Boolean, dpStatsMap: Map<Int, Int> = emptyMap(), globalDpIdxOffset: Int = 0
): Int {
    val indentLen = if (config.firstLineIndentEnabled) config.firstLineIndentCount else 0
    val paraSpaceExtraLines = computeParagraphSpacingNewlines(config)
    val lines = originalText.split("\n")
    // annotatedPos and originalPos advance together through the same pieces
    // buildReaderAnnotatedString appends.
    var annotatedPos = 0; var originalPos = 0
    for (i in lines.indices) {
        val globalDpIdx = globalDpIdxOffset + i
        if (!(i == 0 && isContinuation)) {
            // An offset inside the indent breaks out with originalPos at the paragraph's first
            // character.
            if (indentLen > 0) { annotatedPos += indentLen; if (annotatedOffset <= annotatedPos) break }
        }
        // Inside the line text the distance from the line's annotated start carries over; with
        // indent 2, annotated offset 4 in the first paragraph maps to 2.
        if (annotatedOffset <= annotatedPos + lines[i].length) return originalPos + (annotatedOffset - annotatedPos)
        annotatedPos += lines[i].length; originalPos += lines[i].length
        if (config.showDpIcon && dpStatsMap.isNotEmpty()) {
            val count = dpStatsMap[globalDpIdx]
            if (count != null && count > 0) {
                // An offset inside the comment suffix maps to the end of the paragraph text.
                annotatedPos += dpSuffixText(count).length
                if (annotatedOffset <= annotatedPos) break
            }
        }
        if (i < lines.lastIndex) {
            // The separator is 1 plus extra newlines in the annotated text but one newline in the
            // original, so an offset inside it maps to the next paragraph's start.
            annotatedPos += 1 + paraSpaceExtraLines; originalPos += 1
            if (annotatedOffset <= annotatedPos) break
        }
    }
    // Offsets beyond all text leave the loop and are capped at the text length.
    return originalPos.coerceAtMost(originalText.length)
}

/**
 * Rounds paragraph spacing over line height to whole extra blank lines; fontSize cancels, so it is
 * paragraphSpacing / lineHeightMultiplier, e.g. 0.8 / 1.6 = 0.5, rounded to 1. Spacing of 0.01 or
 * more yields at least 1 unless line height is below 0.01.
 */
private fun computeParagraphSpacingNewlines(config: ReaderConfig): Int {
    if (config.paragraphSpacing < 0.01f) return 0
    val spacingPx = config.fontSize * config.paragraphSpacing
    val lineHeightPx = config.fontSize * config.lineHeightMultiplier
    if (lineHeightPx < 0.01f) return 0
    return (spacingPx / lineHeightPx + 0.5f).toInt().coerceAtLeast(1)
}

/**
 * Trim.Both drops the leading above the first line and below the last, and font padding is off, so
 * measured height comes from the configured line heights.
 */
fun buildReaderTextStyle(config: ReaderConfig): TextStyle {
    return TextStyle(
        fontSize = config.fontSizeSp, fontFamily = config.fontFamily,
        letterSpacing = config.letterSpacingSp, lineHeight = config.lineHeightSp,
        platformStyle = PlatformTextStyle(includeFontPadding = false),
        lineHeightStyle = LineHeightStyle(alignment = LineHeightStyle.Alignment.Proportional, trim = LineHeightStyle.Trim.Both)
    )
}

fun measureSinglePage(
    cleanedText: String, config: ReaderConfig, textMeasurer: TextMeasurer,
    containerWidthPx: Int, containerHeightPx: Int, startOffset: Int,
    dpStatsMap: Map<Int, Int> = emptyMap()
): PageInfo {
    // An empty page with endOffset equal to startOffset is returned past the end or for a
    // zero-size container; searchBackward stops on it.
    if (startOffset >= cleanedText.length || containerWidthPx <= 0 || containerHeightPx <= 0) {
        return PageInfo(text = "", startOffset = startOffset, endOffset = startOffset, isContinuation = false)
    }
    // 15 px of height are held back, with a floor of 1.
    val maxHeight = (containerHeightPx - 15).coerceAtLeast(1)
    val style = buildReaderTextStyle(config)
    val endOffset = (startOffset + MEASURE_CHUNK_SIZE).coerceAtMost(cleanedText.length)
    val chunk = cleanedText.substring(startOffset, endOffset)
    // The chunk continues a paragraph when the preceding character is not a newline; this drops
    // the first indent and is passed to the offset mapping so both agree.
    val chunkContinues = startOffset != 0 && cleanedText[startOffset - 1] != '\n'
    val globalDpIdxOffset = computeGlobalDpIdxOffset(cleanedText, startOffset, chunkContinues)
    val annotatedChunk = buildReaderAnnotatedString(text = chunk, config = config, isContinuation = chunkContinues,
        dpStatsMap = dpStatsMap, globalDpIdxOffset = globalDpIdxOffset)
    val result: TextLayoutResult
    // If measuring throws, the whole chunk becomes the page unmeasured.
    try { result = textMeasurer.measure(text = annotatedChunk, style = style, constraints = Constraints(maxWidth = containerWidthPx, maxHeight = maxHeight)) }
    catch (e: Exception) { return PageInfo(text = chunk.trimEnd(), startOffset = startOffset, endOffset = endOffset, isContinuation = chunkContinues) }
    // Without overflow the whole chunk fits and the page runs to its end.
    val usableEndAnnotated = if (result.hasVisualOverflow) findLastVisibleOffset(result, maxHeight) else annotatedChunk.length
    val usedEndOriginal = if (result.hasVisualOverflow) annotatedOffsetToOriginal(usableEndAnnotated, chunk, config, chunkContinues, dpStatsMap, globalDpIdxOffset) else chunk.length
    // Zero means no line fits or the cut fell in the first indent; the first laid-out line is
    // taken anyway, at least one character, so paging advances.
    if (usedEndOriginal <= 0) {
        var cut = annotatedOffsetToOriginal(result.getLineEnd(0).coerceAtLeast(1), chunk, config, chunkContinues, dpStatsMap, globalDpIdxOffset).coerceAtLeast(1)
        var content = chunk.substring(0, cut.coerceAtMost(chunk.length)).trimEnd()
        var realEnd = startOffset + cut
        while (realEnd < cleanedText.length && cleanedText[realEnd] == '\n') realEnd++
        return PageInfo(text = content, startOffset = startOffset, endOffset = realEnd, isContinuation = chunkContinues)
    }
    val content = chunk.substring(0, usedEndOriginal).trimEnd()
    var realEndOffset = startOffset + usedEndOriginal
    // Newlines after the cut are skipped so the next page starts at a paragraph start and gets its
    // indent; the page text has trailing whitespace trimmed.
    while (realEndOffset < cleanedText.length && cleanedText[realEndOffset] == '\n') { realEndOffset++ }
    return PageInfo(text = content, startOffset = startOffset, endOffset = realEndOffset, isContinuation = chunkContinues)
}

fun measurePreviousPage(
    cleanedText: String, config: ReaderConfig, textMeasurer: TextMeasurer,
    containerWidthPx: Int, containerHeightPx: Int, currentStartOffset: Int,
    avgCharsPerPage: Int = DEFAULT_AVG_CHARS_PER_PAGE,
    dpStatsMap: Map<Int, Int> = emptyMap()
): PageInfo? {
    // Returns null at the text start; otherwise tries a window of 1.5 times avgCharsPerPage, at
    // least 200, then a 3000-character window.
    if (currentStartOffset <= 0) return null
    val searchWindow = (avgCharsPerPage * 1.5).toInt().coerceAtLeast(200)
    val result = searchBackward(cleanedText, config, textMeasurer, containerWidthPx, containerHeightPx, currentStartOffset, searchWindow, dpStatsMap)
    if (result != null) return result
    return searchBackward(cleanedText, config, textMeasurer, containerWidthPx, containerHeightPx, currentStartOffset, 3000, dpStatsMap)
}

private fun searchBackward(
    cleanedText: String, config: ReaderConfig, textMeasurer: TextMeasurer,
    containerWidthPx: Int, containerHeightPx: Int, currentStartOffset: Int, windowSize: Int,
    dpStatsMap: Map<Int, Int> = emptyMap()
): PageInfo? {
    // lastIndexOf searches backward from candidateStart, moving the window start to its
    // paragraph's beginning so pages are laid out as forward paging would.
    var candidateStart = (currentStartOffset - windowSize).coerceAtLeast(0)
    if (candidateStart > 0) {
        val nextClean = cleanedText.lastIndexOf('\n', candidateStart)
        candidateStart = if (nextClean >= 0) nextClean + 1 else 0
    }
    var lastValidPage: PageInfo? = null
    // Pages are chained until one reaches currentStartOffset; that page is returned even when it
    // ends past currentStartOffset, since boundaries from this start need not align.
    while (candidateStart < currentStartOffset) {
        val page = measureSinglePage(cleanedText, config, textMeasurer, containerWidthPx, containerHeightPx, candidateStart, dpStatsMap)
        // An empty or non-advancing page stops the walk, returning the last page that ended before
        // currentStartOffset, or null if there is none.
        if (page.text.isEmpty()) break
        if (page.endOffset <= candidateStart) break
        if (page.endOffset >= currentStartOffset) { if (page.startOffset < currentStartOffset) return page; break
        } else { lastValidPage = page; candidateStart = page.endOffset }
    }
    return lastValidPage
}

/**
 * Scans from the bottom for the last line whose bottom fits maxHeight, allowing half a pixel, and
 * returns its annotated end offset; 0 when no line fits.
 */
private fun findLastVisibleOffset(layoutResult: TextLayoutResult, maxHeight: Int): Int {
    val lineCount = layoutResult.lineCount
    for (i in lineCount - 1 downTo 0) { if (layoutResult.getLineBottom(i) < maxHeight + 0.5f) return layoutResult.getLineEnd(i) }
    return 0
}

fun measureFirstPageHeaderHeight(
    textMeasurer: TextMeasurer, containerWidthPx: Int, title: String,
    rating: ArticleRating?, config: ReaderConfig, density: Float = 1f
): Int {
    // A blank title means no header and height 0.
    if (title.isBlank()) return 0
    val baseFontFamily: FontFamily? = config.fontFamily
    var height = 0
    if (rating != null) {
        val scoreStyle = TextStyle(fontSize = (config.fontSize * 1.5f).sp, fontWeight = FontWeight.Bold, fontFamily = baseFontFamily)
        // The score row height is the bold score number, at least 0.55 × fontSize × density, or
        // the intro block if taller.
        height = textMeasurer.measure(text = AnnotatedString(String.format("%.1f", rating.score)), style = scoreStyle, constraints = Constraints(maxWidth = containerWidthPx)).size.height
        val scoreFloor = (config.fontSize * 0.55f * density).toInt()
        height = maxOf(height, scoreFloor)
        val scoreNumStyle = TextStyle(fontSize = (config.fontSize * 0.7f).sp, fontFamily = baseFontFamily, lineHeight = (config.fontSize * 0.95f).sp)
        var scoreMeasured = 0
        if (rating.intro.isNotBlank()) {
            val introMaxWidth = (containerWidthPx * 0.7f).toInt()
            val introLayout = textMeasurer.measure(text = AnnotatedString(rating.intro), style = scoreNumStyle, constraints = Constraints(maxWidth = introMaxWidth))
            val scoreCountStyle = TextStyle(fontSize = (config.fontSize * 0.75f).sp, fontFamily = baseFontFamily)
            // The intro at 70% width, a 4 × density gap and the rater-count line form the block
            // beside the score; without an intro only the score counts.
            scoreMeasured = introLayout.size.height + (4 * density).toInt()
            val scoreCountLayout = textMeasurer.measure(text = AnnotatedString("${rating.scoreNum} 人评分"), style = scoreCountStyle, constraints = Constraints(maxWidth = introMaxWidth))
            scoreMeasured += scoreCountLayout.size.height
        }
        height = maxOf(height, scoreMeasured)
        // With fontSize 18 and density 2 this adds 21 px below the rating row.
        height += (config.fontSize * 0.6f * density).toInt()
    }
    // The title is bold at 1.4 times the font size with 1.3 times line height, plus fontSize ×
    // density below it, 36 px at fontSize 18 and density 2.
    val titleHeight = textMeasurer.measure(text = AnnotatedString(title),
        style = TextStyle(fontSize = (config.fontSize * 1.4f).sp, fontWeight = FontWeight.Bold, fontFamily = baseFontFamily,
            lineHeight = (config.fontSize * 1.4f * 1.3f).sp),
        constraints = Constraints(maxWidth = containerWidthPx)
    ).size.height + (config.fontSize * 1.0f * density).toInt()
    height += titleHeight
    return height
}
