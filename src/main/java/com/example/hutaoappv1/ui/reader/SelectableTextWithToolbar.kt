/*
 * Shows reader text that reports a long press as a character offset, and in selection mode draws a
 * highlight, two draggable teardrop handles and a floating action bar over it.
 * SelectableTextWithToolbar keeps the latest TextLayoutResult from its Text and passes it to
 * SelectionOverlay, which uses it to draw the highlight, turn handle drags into offsets and place
 * the menu. The caller owns the selection: the overlay only proposes new ranges through
 * onSelectionChange, and they show up once the caller passes them back in. expandToWord turns a
 * single offset into an initial range.
 */
package com.example.hutaoappv1.ui.reader

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.awaitLongPressOrCancellation
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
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
 * isSelectionActive picks which gesture the text layer listens for, and the overlay exists only
 * while it is true; selection is read-only here and changes only through the caller.
 */
@Composable
fun SelectableTextWithToolbar(
    text: AnnotatedString,
    style: TextStyle,
    modifier: Modifier = Modifier,
    isSelectionActive: Boolean = false,
    selection: SelectionRange? = null,
    onSelectionChange: (SelectionRange) -> Unit = {},
    onLongPress: (Int) -> Unit = {},
    onTapActive: () -> Unit = {},
    onCopy: (String) -> Unit = {},
    onParagraphComment: (Int) -> Unit = {},
    onShare: () -> Unit = {},
    paragraphStartIndex: (Int) -> Int = { 0 },
    maxLines: Int = 10,
    highlightColor: Color = Color(0xFF4A90D9).copy(alpha = 0.3f),
    handleColor: Color = Color(0xFF4A90D9),
    onTextLayout: (TextLayoutResult) -> Unit = {},
) {
    // Held as state so the overlay recomposes once a layout arrives; it is null before the first
    // layout, and then long presses are dropped and no overlay is drawn.
    var textLayoutResult by remember { mutableStateOf<TextLayoutResult?>(null) }
    val density = LocalDensity.current
    // The handle radius is converted to pixels once per density rather than on every draw.
    val handleRadiusPx = remember(density) { with(density) { 7.dp.toPx() } }
    // The pointerInput block restarts only when isSelectionActive changes, so these wrappers let
    // it call the newest callbacks without restarting the gesture coroutine.
    val currentOnLongPress by rememberUpdatedState(onLongPress)
    val currentOnTapActive by rememberUpdatedState(onTapActive)

    Box(modifier = modifier) {
        // The text layer — tap handling in selection mode, long press otherwise
        Text(
            text = text,
            style = style,
            modifier = Modifier
                .fillMaxSize()
                .pointerInput(isSelectionActive) {
                    // Keying pointerInput on isSelectionActive cancels the running detector and
                    // starts the matching one when the mode switches.
                    if (isSelectionActive) {
                        // A completed tap is reported through onTapActive
                        awaitEachGesture {
                            awaitFirstDown()
                            // waitForUpOrCancellation returns null when the gesture is cancelled,
                            // so only a real lift counts as a tap.
                            if (waitForUpOrCancellation() != null) currentOnTapActive()
                        }
                    } else {
                        // A long press reports the character offset under the pointer
                        awaitEachGesture {
                            val down = awaitFirstDown()
                            // Returns null if the finger lifts or the gesture is cancelled before
                            // the long-press timeout, and nothing is reported then.
                            val longPress = awaitLongPressOrCancellation(down.id) ?: return@awaitEachGesture
                            // The delegated state is read when the long press fires, so it gives
                            // the layout current at that moment.
                            val layout = textLayoutResult ?: return@awaitEachGesture
                            currentOnLongPress(layout.getOffsetForPosition(longPress.position))
                        }
                    }
                },
            onTextLayout = { layoutResult ->
                textLayoutResult = layoutResult
                onTextLayout(layoutResult)
            },
        )

        // Selection overlay — only when active
        if (isSelectionActive) {
            // Placed after the Text inside the Box, so it draws on top and its handle boxes get
            // touches first.
            SelectionOverlay(
                layout = textLayoutResult,
                text = text,
                selection = selection,
                onSelectionChange = onSelectionChange,
                onCopy = onCopy,
                onParagraphComment = onParagraphComment,
                onShare = onShare,
                paragraphStartIndex = paragraphStartIndex,
                maxLines = maxLines,
                highlightColor = highlightColor,
                handleColor = handleColor,
                handleRadiusPx = handleRadiusPx,
                density = density,
            )
        }
    }
}

/**
 * Selection highlight, teardrop handles, drag updates, and action menu.
 */
@Composable
private fun SelectionOverlay(
    layout: TextLayoutResult?,
    text: AnnotatedString,
    selection: SelectionRange?,
    onSelectionChange: (SelectionRange) -> Unit,
    onCopy: (String) -> Unit,
    onParagraphComment: (Int) -> Unit,
    onShare: () -> Unit,
    paragraphStartIndex: (Int) -> Int,
    maxLines: Int,
    highlightColor: Color,
    handleColor: Color,
    handleRadiusPx: Float,
    density: Density,
) {
    // Nothing is drawn without a layout, without a selection, or when the range is empty or
    // inverted.
    val l = layout ?: return
    val sel = selection ?: return
    if (sel.start >= sel.end) return

    val plain = text.text
    // Both ends are clamped to the text. For a 12-character text, start 5 and end 20 become 5 and
    // 12, while start 15 and end 20 become 12 and 12 and the check below returns.
    val s0 = sel.start.coerceIn(0, plain.length)
    val e0 = sel.end.coerceIn(s0, plain.length)
    if (s0 >= e0) return

    val hitSlopPx = remember(density) { with(density) { 16.dp.toPx() } }
    val handleSizeDp = 32.dp
    // The drag handlers are keyed on Unit and outlive recompositions, so they read the ends
    // through these updated states instead of the captured s0 and e0.
    val currentStart by rememberUpdatedState(s0)
    val currentEnd by rememberUpdatedState(e0)
    val currentOnSelectionChange by rememberUpdatedState(onSelectionChange)

    // Highlight and handles
    Canvas(modifier = Modifier.fillMaxSize()) {
        // One rectangle per line. The first line starts at s0's x, the last line ends at e0's x,
        // and the lines between span their full left-to-right extent.
        val startLine = l.getLineForOffset(s0)
        val endLine = l.getLineForOffset(e0)
        for (line in startLine..endLine) {
            val lineLeft = if (line == startLine) l.getHorizontalPosition(s0, true)
                           else l.getLineLeft(line)
            val lineRight = if (line == endLine) l.getHorizontalPosition(e0, true)
                            else l.getLineRight(line)
            val lineTop = l.getLineTop(line)
            val lineBottom = l.getLineBottom(line)
            // Skips empty or inverted rectangles, such as when e0 falls at the very start of its
            // line.
            if (lineRight > lineLeft) {
                drawRect(highlightColor,
                    topLeft = Offset(lineLeft, lineTop),
                    size = Size(lineRight - lineLeft, lineBottom - lineTop))
            }
        }
        // Start handle — teardrop
        val startRect = l.getCursorRect(s0)
        // The circle's centre sits radius plus 2 px below the cursor bottom. At 7dp and density 2
        // that is 14 px, so the centre is 16 px below.
        val sx = startRect.left; val sy = startRect.bottom + handleRadiusPx + 2f
        drawCircle(handleColor, handleRadiusPx, Offset(sx, sy))
        // A triangle from the cursor's bottom-left to two points 0.6 radius to each side and 0.4
        // radius above the centre joins the circle to the text, forming the teardrop.
        val tear1 = androidx.compose.ui.graphics.Path().apply {
            moveTo(startRect.left, startRect.bottom)
            lineTo(sx - handleRadiusPx * 0.6f, sy - handleRadiusPx * 0.4f)
            lineTo(sx + handleRadiusPx * 0.6f, sy - handleRadiusPx * 0.4f)
            close()
        }
        drawPath(tear1, handleColor, style = Fill)

        // End handle — teardrop
        val endRect = l.getCursorRect(e0)
        // The end handle hangs from the right edge of the cursor rectangle at e0, mirroring the
        // start handle.
        val ex = endRect.right; val ey = endRect.bottom + handleRadiusPx + 2f
        drawCircle(handleColor, handleRadiusPx, Offset(ex, ey))
        val tear2 = androidx.compose.ui.graphics.Path().apply {
            moveTo(endRect.right, endRect.bottom)
            lineTo(ex - handleRadiusPx * 0.6f, ey - handleRadiusPx * 0.4f)
            lineTo(ex + handleRadiusPx * 0.6f, ey - handleRadiusPx * 0.4f)
            close()
        }
        drawPath(tear2, handleColor, style = Fill)
    }

    // Hit-test zones for dragging handles
    // Start handle hit zone
    val startRect = l.getCursorRect(s0)
    // A 32dp touch box starting one hit slop left of the cursor and at its bottom, so it covers
    // the drawn handle with some margin.
    Box(
        modifier = Modifier
            .offset { IntOffset((startRect.left - hitSlopPx).roundToInt(), startRect.bottom.roundToInt()) }
            .size(handleSizeDp)
            .pointerInput(Unit) {
                detectDragGestures { change, _ ->
                    change.consume()
                    // Uses the cursor at the current start, since an earlier drag may already have
                    // moved it away from s0.
                    val cr = l.getCursorRect(currentStart)
                    // Drag positions are relative to the hit box, which is offset by cursor left
                    // minus the slop and by cursor bottom; x adds back left minus slop and y adds
                    // the cursor top, so a touch on the handle maps onto the cursor's own line.
                    val off = l.getOffsetForPosition(Offset(change.position.x + cr.left - hitSlopPx, change.position.y + cr.top))
                        .coerceIn(0, (currentEnd - 1).coerceAtLeast(0))
                    // The clamp above keeps the start between 0 and one before the end, so the
                    // range never empties; with end 10 the start can be at most 9. The callback
                    // fires only when the offset actually changes.
                    if (off != currentStart) currentOnSelectionChange(SelectionRange(off, currentEnd))
                }
            },
    )

    // End handle hit zone
    val endRect = l.getCursorRect(e0)
    Box(
        modifier = Modifier
            .offset { IntOffset((endRect.right - hitSlopPx).roundToInt(), endRect.bottom.roundToInt()) }
            .size(handleSizeDp)
            .pointerInput(Unit) {
                detectDragGestures { change, _ ->
                    change.consume()
                    val cr = l.getCursorRect(currentEnd)
                    // Same mapping as the start handle but measured from the cursor's right edge;
                    // the clamp keeps the end from currentStart + 1 up to the text length.
                    val off = l.getOffsetForPosition(Offset(change.position.x + cr.right - hitSlopPx, change.position.y + cr.top))
                        .coerceIn(currentStart + 1, plain.length)
                    // Proposes a new end only when it differs, leaving the start unchanged.
                    if (off != currentEnd) currentOnSelectionChange(SelectionRange(currentStart, off))
                }
            },
    )

    // Action menu
    val menuGapPx = with(density) { 44.dp.toPx() }
    // The menu sits 44dp above the top of the first selected line, clamped to 0 so a selection on
    // the first line keeps it inside the box.
    val menuY = (l.getLineTop(l.getLineForOffset(s0)) - menuGapPx).coerceAtLeast(0f)
    val paragraphStart = paragraphStartIndex(s0)
    // e0 - 1 is the last selected character; the coerce keeps the index from falling below s0.
    val paragraphEnd = paragraphStartIndex((e0 - 1).coerceAtLeast(s0))
    // The span between the two paragraphStartIndex results plus one, at least 1. Results 3 and 7
    // give 5, which passes the default limit of 10.
    val coveredLines = (paragraphEnd - paragraphStart + 1).coerceAtLeast(1)
    val canCopy = coveredLines <= maxLines

    Box(
        modifier = Modifier
            .fillMaxWidth()
            .offset { IntOffset(0, menuY.roundToInt()) },
        contentAlignment = Alignment.TopCenter,
    ) {
        Row(
            modifier = Modifier
                .background(Color(0xFF333333), RoundedCornerShape(8.dp))
                .padding(horizontal = 4.dp, vertical = 2.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Past the limit the label switches to one showing maxLines, the click is disabled,
            // and the text is dimmed to 40% alpha.
            Text(
                text = if (canCopy) "复制" else "超出${maxLines}行",
                modifier = Modifier
                    .clickable(enabled = canCopy) {
                        // Copies the plain characters of the clamped range, without annotation
                        // spans.
                        onCopy(plain.substring(s0, e0))
                    }
                    .padding(horizontal = 12.dp, vertical = 8.dp),
                color = if (canCopy) Color.White else Color.White.copy(alpha = 0.4f),
                fontSize = 13.sp,
            )
            // A thin vertical divider between menu items.
            Box(Modifier.width(0.5.dp).height(16.dp).background(Color.White.copy(alpha = 0.3f)))
            Text(
                text = "段评",
                modifier = Modifier
                    .clickable {
                        // Recomputes the same value as paragraphEnd at click time, the
                        // paragraphStartIndex result for the last selected character.
                        onParagraphComment(paragraphStartIndex((e0 - 1).coerceAtLeast(s0)))
                    }
                    .padding(horizontal = 12.dp, vertical = 8.dp),
                color = Color.White, fontSize = 13.sp,
            )
            Box(Modifier.width(0.5.dp).height(16.dp).background(Color.White.copy(alpha = 0.3f)))
            Text(
                text = "分享",
                modifier = Modifier
                    .clickable {
                        // Sharing passes no text; the caller decides what to share.
                        onShare()
                    }
                    .padding(horizontal = 12.dp, vertical = 8.dp),
                color = Color.White, fontSize = 13.sp,
            )
        }
    }
}

/**
 * Builds the initial range for an offset. In "hello world", offset 7 scans out to (6, 11), offset
 * 5 (a space) gives (5, 6), offset 99 is clamped to 10 and also gives (6, 11), and empty text
 * gives (0, 0).
 */
fun expandToWord(offset: Int, text: String): SelectionRange {
    if (text.isEmpty()) return SelectionRange(0, 0)
    val clamped = offset.coerceIn(0, text.length - 1)
    val ch = text[clamped]
    // Any character whose code is above 0x2E80 is selected alone, without scanning its neighbours.
    if (ch.code > 0x2E80) return SelectionRange(clamped, clamped + 1)
    if (!ch.isLetterOrDigit()) return SelectionRange(clamped, (clamped + 1).coerceAtMost(text.length))

    var s = clamped; var e = clamped
    // Both scans move outward while the neighbour is a letter or digit; e stays inclusive, hence
    // the e + 1 in the result.
    while (s > 0 && text[s - 1].isLetterOrDigit()) s--
    while (e < text.length - 1 && text[e + 1].isLetterOrDigit()) e++
    return SelectionRange(s, e + 1)
}
