/*
 * Forwards reader text to the canvas-based selectable text composable and supplies pure helpers
 * that turn a tap offset into a word or sentence selection range or map a selected slice back to a
 * raw paragraph index. All ranges use an exclusive end. The sentence expander falls back to the
 * word expander when only whitespace is left. The slice matcher compacts both the paragraph and
 * the slice with one shared ignorable-character rule, so the two sides line up.
 */
package com.example.hutaoappv1.ui.reader_v3

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextStyle
import com.example.hutaoappv1.data.model.ReaderTextColorStyle
import com.example.hutaoappv1.data.model.UnderlineStyle
import com.example.hutaoappv1.ui.reader_v3.layout.CanvasReaderLayout
import com.example.hutaoappv1.ui.reader_v3.layout.CanvasReaderStyle

/**
 * Selectable reader text; all rendering and selection handling is delegated to
 * [CanvasSelectableTextWithToolbar].
 */
@Composable
fun SelectableTextWithToolbar(
    text: AnnotatedString,
    style: TextStyle,
    modifier: Modifier = Modifier,
    selectable: Boolean = false,
    range: SelectionRange? = null,
    onSelectionChange: (SelectionRange) -> Unit = {},
    onCharTap: (Int) -> Unit = {},
    onTap: () -> Unit = {},
    onLookup: (String) -> Unit = {},
    onSelectAll: () -> Unit = {},
    onOffsetChange: (Int) -> Unit = {},
    onShare: (String) -> Unit = {},
    onMeasure: (Int) -> Int = { 0 },
    maxLines: Int = 10,
    highlightColor: Color = Color(0xFF4A90D9).copy(alpha = 0.3f),
    selectionColor: Color = Color(0xFF4A90D9),
    underlineStyle: UnderlineStyle = UnderlineStyle.NONE,
    backgroundColor: Color = Color.Transparent,
    showHandles: Boolean = false,
    readerStyle: CanvasReaderStyle? = null,
    textColorStyle: ReaderTextColorStyle? = null,
    paragraphIndex: Int = 0,
    readAloud: Boolean = false,
    onLayout: (CanvasReaderLayout) -> Unit = {}
) {
    // Callbacks and settings are renamed on the way through: onTap becomes onTouchEnd, maxLines
    // becomes maxCopyLines, selectionColor becomes handleColor, and paragraphIndexOf returns the
    // fixed paragraphIndex whatever it is asked.
    CanvasSelectableTextWithToolbar(
        text = text,
        style = style,
        modifier = modifier,
        selectable = selectable,
        selection = range,
        onSelectionChange = onSelectionChange,
        onOffsetChange = onOffsetChange,
        onTouchEnd = onTap,
        onShare = onShare,
        paragraphIndexOf = { paragraphIndex },
        maxCopyLines = maxLines,
        highlightColor = highlightColor,
        handleColor = selectionColor,
        underlineStyle = underlineStyle,
        readerStyle = readerStyle,
        textColorStyle = textColorStyle,
        onLayoutReady = onLayout
    )
}

/**
 * The offset is clamped into the text first, so out-of-range taps still select something. For
 * "hello world" at offset 7, the scan stops at the space and at the last index, giving
 * SelectionRange(6, 11).
 */
fun expandToWord(offset: Int, text: String): SelectionRange {
    if (text.isEmpty()) return SelectionRange(0, 0)
    val safeOffset = offset.coerceIn(0, text.lastIndex)
    val ch = text[safeOffset]

    // Characters above 0x2E80 are selected one at a time, with no run expansion.
    if (ch.code > 0x2E80) {
        return SelectionRange(safeOffset, safeOffset + 1)
    }

    if (ch.isLetterOrDigit()) {
        var start = safeOffset
        while (start > 0 && text[start - 1].isLetterOrDigit()) start--
        var end = safeOffset
        while (end < text.lastIndex && text[end + 1].isLetterOrDigit()) end++
        return SelectionRange(start, end + 1)
    }

    // Punctuation and whitespace select just the tapped character.
    return SelectionRange(safeOffset, (safeOffset + 1).coerceAtMost(text.length))
}

/**
 * Scans back to just after the previous delimiter and forward through the next one, capping each
 * side at about 500 characters. For "Hi. Yes! Ok" at offset 5, the scans give 3 to 8, and trimming
 * the space gives (4, 8), which is "Yes!".
 */
fun expandToSentence(offset: Int, text: String): SelectionRange {
    if (text.isEmpty()) return SelectionRange(0, 0)
    val safeOffset = offset.coerceIn(0, text.lastIndex)
    var start = safeOffset
    while (start > 0 && !isTtsSentenceDelimiter(text[start - 1])) {
        start--
        if (safeOffset - start > 500) break
    }
    // Starting past the tapped character means a tapped delimiter is not its own end, so the range
    // runs on to the following delimiter.
    var end = safeOffset + 1
    while (end < text.length) {
        if (isTtsSentenceDelimiter(text[end])) {
            end++
            break
        }
        end++
        if (end - safeOffset > 500) break
    }
    // Trimming can leave the range empty when it held only whitespace, and then the word rule is
    // used instead.
    while (start < end && text[start].isWhitespace()) start++
    while (end > start && text[end - 1].isWhitespace()) end--
    return if (start < end) SelectionRange(start, end) else expandToWord(offset, text)
}

/**
 * Raw index in [paragraph] where [selectedAnnotatedSlice] starts, matching on text with
 * whitespace, 　 and ￼ removed. Falls back to the first 32 compact characters; returns 0 if not found.
 */
fun compactMatchStartInParagraph(paragraph: String, selectedAnnotatedSlice: String): Int {
    val target = compactForSelectionMatch(selectedAnnotatedSlice)
    if (target.isEmpty()) return 0
    val compactChars = StringBuilder()
    // compactToRaw[i] holds the raw paragraph index of compact character i, so a match position
    // can be translated back. For paragraph "a b" and slice "b", the compact text is "ab", the
    // match is at 1, and the result is raw index 2.
    val compactToRaw = ArrayList<Int>()
    var rawIdx = 0
    for (ch in paragraph) {
        if (!isSelectionMatchIgnorable(ch)) {
            compactChars.append(ch)
            compactToRaw.add(rawIdx)
        }
        rawIdx++
    }
    val compact = compactChars.toString()
    var pos = compact.indexOf(target)
    // A slice longer than 32 characters is retried on its first 32 only.
    if (pos < 0 && target.length > 32) {
        pos = compact.indexOf(target.take(32))
    }
    if (pos < 0 || pos >= compactToRaw.size) return 0
    return compactToRaw[pos]
}

private fun compactForSelectionMatch(text: String): String =
    buildString(text.length) {
        for (ch in text) {
            if (!isSelectionMatchIgnorable(ch)) append(ch)
        }
    }.trim()

/** Characters skipped when matching a selection against paragraph text. */
private fun isSelectionMatchIgnorable(ch: Char): Boolean =
    ch.isWhitespace() || ch == '　' || ch == '\uFFFC'

/**
 * Newline counts as a delimiter, so a line break also ends a sentence.
 */
private fun isTtsSentenceDelimiter(ch: Char): Boolean =
    ch == '。' || ch == '！' || ch == '？' || ch == '.' || ch == '!' || ch == '?' ||
            ch == '…' || ch == '\n' || ch == '；' || ch == ';'
