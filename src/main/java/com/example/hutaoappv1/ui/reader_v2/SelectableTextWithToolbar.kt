/*
 * Renders a text block with its own selection layer. A pointer handler on the Text reports a
 * long-press character offset while no selection is active, and a tap while one is. The Text's
 * layout result is kept in state so both that handler and the overlay can map positions to
 * offsets. When the caller marks the selection active and supplies a range, SelectionOverlay draws
 * per-line highlights and two handles, turns handle drags into new ranges through
 * onSelectionChange, and places a toolbar above the first selected line. The caller owns the range
 * and the active flag, and this code only reports changes.
 */
package com.example.hutaoappv1.ui.reader_v2

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.InlineTextContent
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Fill
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.roundToInt

/**
 * 自绘选区的文本组件：
 *   1) 选区未激活时，长按回调 [onLongPress]，传入按下位置命中的字符偏移。
 *   2) 选区激活时，单击回调 [onTapActive]，并在文本上绘制高亮和两个可拖动的手柄，
 *      拖动手柄通过 [onSelectionChange] 更新范围。
 *   3) 选区上方显示工具条：复制（通过 [onCopy] 交给父级）、从这一句开始读、段评、分享。
 */
@Composable
fun SelectableTextWithToolbar(
    text: AnnotatedString,
    style: TextStyle,
    modifier: Modifier = Modifier,
    inlineContent: Map<String, InlineTextContent> = emptyMap(),
    isSelectionActive: Boolean = false,
    range: SelectionRange? = null,
    onSelectionChange: (SelectionRange) -> Unit = {},
    onLongPress: (offset: Int) -> Unit = {},
    onTapActive: () -> Unit = {},
    onCopy: (String) -> Unit = {},
    onStartReading: () -> Unit = {},
    onNote: (offset: Int) -> Unit = {},
    onShare: () -> Unit = {},
    offsetToParagraph: (offset: Int) -> Int = { 0 },
    maxLines: Int = 10,
    highlightColor: Color = Color(0xFF4A90D9).copy(alpha = 0.3f),
    handleColor: Color = Color(0xFF4A90D9),
    onTextLayout: (TextLayoutResult) -> Unit = {}
) {
    // Holds the latest layout from onTextLayout. It stays null until the first layout pass, and
    // until then long presses are ignored and the overlay draws nothing.
    val layoutResult = remember { mutableStateOf<TextLayoutResult?>(null) }
    val density = LocalDensity.current
    // Handle radius in pixels, recomputed only when density changes. The same value sizes the
    // drawn circles and places their triangular stems.
    val handleRadiusPx = remember(density) { with(density) { 7.dp.toPx() } }
    // The pointerInput block below restarts only when isSelectionActive changes, so it reads these
    // states to call the newest lambdas passed by the parent.
    val onLongPressState = rememberUpdatedState(onLongPress)
    val onTapActiveState = rememberUpdatedState(onTapActive)

    Box(modifier = modifier, contentAlignment = Alignment.TopStart) {
        Text(
            modifier = Modifier
                .fillMaxSize()
                // 选区激活时单击回调 onTapActive；未激活时长按回调 onLongPress。
                .pointerInput(isSelectionActive) {
                    // Keying pointerInput on isSelectionActive restarts the gesture loop when the
                    // mode flips, so only one of the two branches is listening at a time.
                    if (isSelectionActive) {
                        awaitEachGesture {
                            awaitFirstDown()
                            // waitForUpOrCancellation returns null when the gesture is cancelled
                            // or consumed, for example by a handle drag, so only a clean release
                            // counts as a tap.
                            if (waitForUpOrCancellation() != null) {
                                onTapActiveState.value()
                            }
                        }
                    } else {
                        awaitEachGesture {
                            val down = awaitFirstDown()
                            var released = false
                            // If the finger lifts before the system long-press timeout, the block
                            // finishes and released becomes true. If the timeout expires first,
                            // the block is cut off with released still false, and that counts as a
                            // long press at the original down position. The callback therefore
                            // fires when the timeout expires, before the finger lifts.
                            withTimeoutOrNull(viewConfiguration.longPressTimeoutMillis) {
                                waitForUpOrCancellation()
                                released = true
                            }
                            if (!released) {
                                // getOffsetForPosition maps the down position to the nearest
                                // character offset in the laid-out text.
                                layoutResult.value?.let { layout ->
                                    onLongPressState.value(layout.getOffsetForPosition(down.position))
                                }
                            }
                        }
                    }
                },
            text = text,
            style = style,
            inlineContent = inlineContent,
            onTextLayout = { r -> layoutResult.value = r; onTextLayout(r) }
        )

        // The overlay is composed only in the active state, and it still returns early if the
        // layout or the range is missing.
        if (isSelectionActive) {
            val r = layoutResult.value
            SelectionOverlay(
                layoutResult = r,
                text = text,
                range = range,
                onSelectionChange = onSelectionChange,
                onCopy = onCopy,
                onStartReading = onStartReading,
                onNote = onNote,
                onShare = onShare,
                offsetToParagraph = offsetToParagraph,
                maxLines = maxLines,
                highlightColor = highlightColor,
                handleColor = handleColor,
                handleRadiusPx = handleRadiusPx,
                density = density
            )
        }
    }
}

@Composable
private fun SelectionOverlay(
    layoutResult: TextLayoutResult?,
    text: AnnotatedString,
    range: SelectionRange?,
    onSelectionChange: (SelectionRange) -> Unit,
    onCopy: (String) -> Unit,
    onStartReading: () -> Unit,
    onNote: (offset: Int) -> Unit,
    onShare: () -> Unit,
    offsetToParagraph: (offset: Int) -> Int,
    maxLines: Int,
    highlightColor: Color,
    handleColor: Color,
    handleRadiusPx: Float,
    density: Density
) {
    // Without a layout or a non-empty range, no highlight, handles or toolbar are shown.
    val r = layoutResult ?: return
    val sel = range ?: return
    if (sel.start >= sel.end) return
    val textLen = text.text.length
    // Clamping keeps offsets inside the current text. For example, range (5, 40) on a 30-character
    // text becomes (5, 30). If the clamped range is empty, the overlay is skipped.
    val start = sel.start.coerceIn(0, textLen)
    val end = sel.end.coerceIn(start, textLen)
    if (start >= end) return

    // ── 1) 选区高亮：每行画一块矩形 ──
    Canvas(modifier = Modifier.fillMaxSize()) {
        // Draws one rectangle per visual line. The first line starts at the start offset's x, the
        // last line ends at the end offset's x, and each line in between spans from its left edge
        // to its right edge.
        val firstLine = r.getLineForOffset(start)
        val lastLine = r.getLineForOffset(end)
        for (lineIdx in firstLine..lastLine) {
            val lineStart =
                if (lineIdx == firstLine) r.getHorizontalPosition(start, true)
                else r.getLineLeft(lineIdx)
            val lineEnd =
                if (lineIdx == lastLine) r.getHorizontalPosition(end, true)
                else r.getLineRight(lineIdx)
            val lineTop = r.getLineTop(lineIdx)
            val lineBottom = r.getLineBottom(lineIdx)
            // Skips zero-width pieces, such as when end sits at the very start of a wrapped line,
            // where lineEnd equals that line's left edge.
            if (lineEnd > lineStart) {
                drawRect(
                    color = highlightColor,
                    topLeft = Offset(lineStart, lineTop),
                    size = Size(lineEnd - lineStart, lineBottom - lineTop)
                )
            }
        }

        // ── 2) 起手柄：光标下方的实心圆 + 连向光标的三角 ──
        val startCursor = r.getCursorRect(start)
        // The circle hangs below the cursor, offset by its radius plus 2 px, so its top edge is 2
        // px under the line bottom.
        val startHandleCenter = Offset(startCursor.left, startCursor.bottom + handleRadiusPx + 2f)
        drawCircle(
            color = handleColor,
            radius = handleRadiusPx,
            center = startHandleCenter
        )
        // The triangle runs from the cursor bottom to a chord in the circle's upper part. The
        // chord ends lie about 0.72 of the radius from the center, so they sit inside the circle
        // and the stem joins it without a gap.
        val stemPath = Path().apply {
            moveTo(startCursor.left, startCursor.bottom)
            lineTo(startHandleCenter.x - handleRadiusPx * 0.6f, startHandleCenter.y - handleRadiusPx * 0.4f)
            lineTo(startHandleCenter.x + handleRadiusPx * 0.6f, startHandleCenter.y - handleRadiusPx * 0.4f)
            close()
        }
        drawPath(stemPath, handleColor, style = Fill)

        // ── 3) 末尾手柄：同样的实心圆 + 三角，锚在末尾光标右侧 ──
        val endCursor = r.getCursorRect(end)
        // The end handle anchors at the cursor's right edge instead of its left, mirroring the
        // start handle.
        val endHandleCenter = Offset(endCursor.right, endCursor.bottom + handleRadiusPx + 2f)
        drawCircle(
            color = handleColor,
            radius = handleRadiusPx,
            center = endHandleCenter
        )
        val endStemPath = Path().apply {
            moveTo(endCursor.right, endCursor.bottom)
            lineTo(endHandleCenter.x - handleRadiusPx * 0.6f, endHandleCenter.y - handleRadiusPx * 0.4f)
            lineTo(endHandleCenter.x + handleRadiusPx * 0.6f, endHandleCenter.y - handleRadiusPx * 0.4f)
            close()
        }
        drawPath(endStemPath, handleColor, style = Fill)
    }

    // ── 4) 手柄 hit-box：固定 32dp，覆盖手柄圆点 ──
    val handleHalfSize = remember(density) { with(density) { 16.dp.toPx() } }   // 32dp 触摸区
    val handleSizeDp = 32.dp

    // 起手柄拖拽
    val currentStart by rememberUpdatedState(start)
    // The drag handlers use pointerInput(Unit) and never restart, so they read these states to see
    // the latest start, end and callback after the parent passes a new range.
    val currentEnd by rememberUpdatedState(end)
    val currentOnChange by rememberUpdatedState(onSelectionChange)
    // Read during composition, so the hit box moves only when a new range recomposes this overlay.
    val startCursor = r.getCursorRect(start)
    Box(
        Modifier
            .offset {
                // The 32dp box is centered horizontally on the cursor, and its top sits at the
                // cursor bottom, so it covers the drawn circle.
                IntOffset(
                    (startCursor.left - handleHalfSize).roundToInt(),
                    startCursor.bottom.roundToInt()
                )
            }
            .size(handleSizeDp)
            .pointerInput(Unit) {
                detectDragGestures { change, _ ->
                    change.consume()
                    // change.position is relative to the box. Adding the box's left edge, which is
                    // the cursor left minus half the box size, converts it back to text
                    // coordinates. The cursor is re-read from currentStart because the box moves
                    // as the selection updates.
                    val px = change.position.x + r.getCursorRect(currentStart).left - handleHalfSize
                    // The box's top sits at the cursor bottom; adding the cursor top instead maps
                    // a touch on the handle onto the cursor's own line.
                    val py = change.position.y + r.getCursorRect(currentStart).top
                    // The new start is clamped to at most end - 1, so the selection never
                    // collapses. For example, with end 10, dragging past the end stops at 9.
                    val newStart = r.getOffsetForPosition(Offset(px, py)).coerceIn(0, (currentEnd - 1).coerceAtLeast(0))
                    if (newStart != currentStart) {
                        // Only reports the new range. The handle moves once the parent passes that
                        // range back in.
                        currentOnChange(SelectionRange(newStart, currentEnd))
                    }
                }
            }
    )

    // 末尾手柄拖拽
    val endCursor = r.getCursorRect(end)
    Box(
        Modifier
            .offset {
                IntOffset(
                    (endCursor.right - handleHalfSize).roundToInt(),
                    endCursor.bottom.roundToInt()
                )
            }
            .size(handleSizeDp)
            .pointerInput(Unit) {
                detectDragGestures { change, _ ->
                    change.consume()
                    // Same conversion as the start handle, using the end cursor's right edge,
                    // which is where this box is anchored.
                    val px = change.position.x + r.getCursorRect(currentEnd).right - handleHalfSize
                    val py = change.position.y + r.getCursorRect(currentEnd).top
                    // The end is clamped to at least start + 1 and at most the text length. For
                    // example, with start 4, dragging left of it keeps end at 5.
                    val newEnd = r.getOffsetForPosition(Offset(px, py)).coerceIn(currentStart + 1, textLen)
                    if (newEnd != currentEnd) {
                        currentOnChange(SelectionRange(currentStart, newEnd))
                    }
                }
            }
    )

    // ── 5) 工具条：放在选区首行上方 44dp，不超出顶部 ──────
    // 选区跨越的段落数 ≤ maxLines 时可复制；否则复制按钮变灰，其余按钮仍可用。
    val toolbarHeightPx = with(density) { 44.dp.toPx() }
    // The toolbar top is the first selected line's top minus the toolbar height. For example, at
    // density 3 the toolbar is 132 px, so a first line at 30 px gives -102, which is clamped to 0
    // and overlaps the text.
    val initialToolbarY = r.getLineTop(r.getLineForOffset(start)) - toolbarHeightPx
    val toolbarY = initialToolbarY.coerceAtLeast(0f)

    val startParagraph = offsetToParagraph(start)
    // end - 1 is the last selected character, so a range ending exactly at a paragraph boundary is
    // counted in the paragraph it came from. coerceAtLeast(start) keeps the index from falling
    // before start.
    val endParagraph = offsetToParagraph((end - 1).coerceAtLeast(start))
    // For example, paragraphs 3 through 5 give a span of 3, and with maxLines 10 copying stays
    // enabled. The coerce keeps the span at 1 or more even if the mapper returns a lower paragraph
    // for the end.
    val paragraphSpan = (endParagraph - startParagraph + 1).coerceAtLeast(1)
    val canCopy = paragraphSpan <= maxLines

    // Kept in state so the clickable lambda calls the current onStartReading.
    val startReadingState by rememberUpdatedState(onStartReading)
    
    // A full-width box offset vertically and centering its child, so the pill sits horizontally
    // centered over the text.
    Box(
        Modifier
            .fillMaxWidth()
            .offset { IntOffset(0, toolbarY.roundToInt()) },
        contentAlignment = Alignment.TopCenter
    ) {
        // 单一 pill 容器，圆角、垂直分隔符，视觉上一体。
        Row(
            Modifier
                .horizontalScroll(rememberScrollState()) // 工具条过宽时可横向滚动
                .background(
                    color = Color(0xFF333333),
                    shape = RoundedCornerShape(8.dp)
                )
                .padding(horizontal = 4.dp, vertical = 2.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // 复制
            Text(
                text = if (canCopy) "复制" else "超出10行",
                color = if (canCopy) Color.White else Color.White.copy(alpha = 0.4f),
                fontSize = 13.sp,
                modifier = Modifier
                    .clickable(enabled = canCopy) {
                        // Copies the clamped range from the plain text only, without annotations.
                        onCopy(text.text.substring(start, end))
                    }
                    .padding(horizontal = 12.dp, vertical = 8.dp)
            )

            // Thin divider, repeated between each pair of buttons.
            Box(Modifier.width(0.5.dp).height(16.dp).background(Color.White.copy(alpha = 0.3f)))

            // 从这一句开始读
            Text(
                text = "从这一句开始读",
                color = Color.White,
                fontSize = 13.sp,
                modifier = Modifier
                    .clickable {
                        startReadingState()
                    }
                    .padding(horizontal = 10.dp, vertical = 8.dp)
            )

            Box(Modifier.width(0.5.dp).height(16.dp).background(Color.White.copy(alpha = 0.3f)))

            // 段评
            Text(
                text = "段评",
                color = Color.White,
                fontSize = 13.sp,
                modifier = Modifier
                    .clickable {
                        // 段评锚定选区末尾所在段。
                        onNote(offsetToParagraph((end - 1).coerceAtLeast(start)))
                    }
                    .padding(horizontal = 12.dp, vertical = 8.dp)
            )

            Box(Modifier.width(0.5.dp).height(16.dp).background(Color.White.copy(alpha = 0.3f)))

            // 分享
            Text(
                text = "分享",
                color = Color.White,
                fontSize = 13.sp,
                modifier = Modifier
                    .clickable { onShare() }
                    .padding(horizontal = 12.dp, vertical = 8.dp)
            )
        }
    }
}

/**
 * 把 offset 展开为初始选区：
 *   - 中文/CJK 单字：选该字符（[t, t+1]）。
 *   - 字母 / 数字：扩到整个词（[b, e]）。
 *   - 其它字符（标点 / 空白等）：只选该字符。
 */
fun expandToWord(offset: Int, text: String): SelectionRange {
    // Empty text yields an empty range at 0. Otherwise the offset is clamped to a valid character
    // index, so an offset equal to the text length selects the last character.
    if (text.isEmpty()) return SelectionRange(0, 0)
    val safeOffset = offset.coerceIn(0, text.length - 1)
    val ch = text[safeOffset]
    // Characters with a code point above 0x2E80 are selected one at a time, with no word
    // expansion.
    if (ch.code > 0x2E80) return SelectionRange(safeOffset, safeOffset + 1)
    // Scans left and right over letters and digits. end is inclusive during the scan, hence end +
    // 1. For example, in "ab cd12 x", offset 4 gives (3, 7), which is "cd12".
    if (ch.isLetterOrDigit()) {
        var start = safeOffset
        var end = safeOffset
        while (start > 0 && text[start - 1].isLetterOrDigit()) start--
        while (end < text.length - 1 && text[end + 1].isLetterOrDigit()) end++
        return SelectionRange(start, end + 1)
    }
    // Any other character gets a single-character range. The coerce leaves the value unchanged
    // because safeOffset is always below the length.
    return SelectionRange(safeOffset, (safeOffset + 1).coerceAtMost(text.length))
}

/** 句末标点（中英文），用于按句确定选区。 */
private fun isTtsSentenceDelimiter(ch: Char): Boolean =
    ch == '。' || ch == '！' || ch == '？' || ch == '.' || ch == '!' || ch == '?' ||
        ch == '…' || ch == '\n' || ch == '；' || ch == ';'

/**
 * 以 [offset] 所在整句为选区（相邻句末标点之间，向两侧各最多扫描约 500 个字符），
 * 去掉首尾空白；结果为空时退回 [expandToWord]。
 */
fun expandToSentence(offset: Int, text: String): SelectionRange {
    // Uses the same empty-text and clamping rules as expandToWord.
    if (text.isEmpty()) return SelectionRange(0, 0)
    val safe = offset.coerceIn(0, text.length - 1)

    var start = safe
    var scanned = 0
    // Walks left until the character before start is a delimiter, so the previous sentence's
    // delimiter stays outside the range. The counter bounds the walk for long text without
    // delimiters.
    while (start > 0 && scanned <= 500) {
        if (isTtsSentenceDelimiter(text[start - 1])) break
        start--
        scanned++
    }

    // Scanning starts after the clamped offset, so a delimiter at the offset itself is skipped and
    // the scan runs on to the next one. A delimiter found here is included in the range by the
    // increment before the break.
    var end = safe + 1
    scanned = 0
    while (end < text.length && scanned < 500) {
        if (isTtsSentenceDelimiter(text[end])) {
            end++
            break
        }
        end++
        scanned++
    }

    // Trims surrounding whitespace, including a newline delimiter caught at the end. For example,
    // in "  Hi there.\nNext", offset 3 scans to (0, 11) and trims to (2, 11), which is "Hi
    // there.".
    while (start < end && text[start].isWhitespace()) start++
    while (end > start && text[end - 1].isWhitespace()) end--

    if (start >= end) return expandToWord(offset, text)
    return SelectionRange(start, end)
}

/**
 * 在 [paragraph] 中查找选中片段的起始位置：双方都忽略空白、全角空格和对象替换符后比较，
 * 完整匹配失败且片段较长时改用前 32 个字符匹配。返回原段落中的下标，找不到时返回 0。
 */
fun compactMatchStartInParagraph(paragraph: String, selectedAnnotatedSlice: String): Int {
    // The selected slice is compacted the same way as the paragraph, so whitespace, full-width
    // spaces and object replacement characters in either one do not block a match. An empty
    // compacted slice returns 0.
    val needle = selectedAnnotatedSlice.compactForSelectionMatch()
    if (needle.isEmpty()) return 0
    val compact = StringBuilder()
    // 紧凑串下标 → 原段落下标
    val indexMap = ArrayList<Int>()
    // indexMap[i] is the paragraph index of the i-th kept character. For example, for "a b" the
    // compact string is "ab" and indexMap is [0, 2].
    paragraph.forEachIndexed { index, ch ->
        if (!ch.isSelectionMatchIgnorable()) {
            compact.append(ch)
            indexMap.add(index)
        }
    }
    var matchIndex = compact.indexOf(needle)
    // For slices longer than 32 compact characters, falls back to matching only the first 32, so a
    // slice whose tail differs can still locate its start.
    if (matchIndex < 0 && needle.length > 32) {
        matchIndex = compact.indexOf(needle.take(32))
    }
    // compact and indexMap grow together, so a found index maps straight back to the original
    // paragraph position. No match returns 0, which looks the same as a match at the paragraph
    // start.
    if (matchIndex >= 0 && matchIndex < indexMap.size) {
        return indexMap[matchIndex]
    }
    return 0
}

/**
 * Keeps the non-ignorable characters in order, matching the filter applied to the paragraph above.
 */
private fun String.compactForSelectionMatch(): String {
    val builder = StringBuilder(length)
    for (ch in this) {
        if (!ch.isSelectionMatchIgnorable()) {
            builder.append(ch)
        }
    }
    return builder.toString().trim()
}

private fun Char.isSelectionMatchIgnorable(): Boolean =
    isWhitespace() || this == '\u3000' || this == '\uFFFC'
