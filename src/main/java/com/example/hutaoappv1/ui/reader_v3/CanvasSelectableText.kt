/*
 * Lays out an annotated string with CanvasTextLayoutEngine and paints it onto a Compose Canvas
 * through the native Android canvas, including span backgrounds, selection highlight, numeric
 * "dp_click" badges, gradient or solid text colour and optional underlines. The public composable
 * derives a CanvasReaderStyle from the TextStyle unless one is passed, then lays out the text for
 * the measured width and sizes its Box to the result. drawLayoutBackground does all the painting
 * for that layout. When selectable, CanvasSelectionOverlay adds draggable handles and a toolbar
 * whose actions report back through callbacks. The selection itself is owned by the caller, which
 * receives changes through onSelectionChange and passes the new range back in.
 */
package com.example.hutaoappv1.ui.reader_v3

import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Shader
import androidx.compose.foundation.background
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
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
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Fill
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.isSpecified
import androidx.compose.ui.unit.sp
import com.example.hutaoappv1.data.model.ReaderDebugAlign
import com.example.hutaoappv1.data.model.ReaderTextColorStyle
import com.example.hutaoappv1.data.model.TextColorMode
import com.example.hutaoappv1.data.model.TextGradientDirection
import com.example.hutaoappv1.data.model.UnderlineStyle
import com.example.hutaoappv1.data.model.parseReaderHexColor
import com.example.hutaoappv1.ui.reader_v3.layout.CanvasDpAnnotation
import com.example.hutaoappv1.ui.reader_v3.layout.CanvasReaderLayout
import com.example.hutaoappv1.ui.reader_v3.layout.CanvasReaderStyle
import com.example.hutaoappv1.ui.reader_v3.layout.CanvasTextLayoutEngine
import kotlin.math.roundToInt

/**
 * Canvas 文本渲染组件。
 *
 * 职责：
 * 1. 用 [CanvasTextLayoutEngine] 对文本进行排版；
 * 2. 在 Canvas 上绘制文字、"dp_click" 注解对应的徽标、选区高亮与划线；
 * 3. 可选择时提供选择手柄与浮动工具条（复制 / 从这一句开始读 / 段评 / 分享）。
 *
 * @param text 显示的文本，"dp_click" 注解会绘制为徽标。
 * @param style 默认文本样式；未指定 [readerStyle] 时从中派生字号、行高等排版参数。
 * @param readerStyle 完整的 Canvas 渲染样式；为 null 时自动从 [style] 派生。
 * @param textColorStyle 文本颜色样式（纯色/渐变），非渐变时使用渲染样式的文字颜色。
 * @param indentLines 传给排版引擎的缩进行数。
 * @param paragraphIndexOf 根据字符偏移量获取段落序号；默认返回 0。
 * @param onLayoutReady 排版完成后的回调（回传排版结果）。
 * @param onOffsetChange 长按时回传对应的文本偏移。
 */
@Composable
fun CanvasSelectableTextWithToolbar(
    text: AnnotatedString,
    style: TextStyle,
    modifier: Modifier = Modifier,
    // 是否可选择：绘制选区高亮、选择手柄与工具条
    selectable: Boolean = false,
    selection: SelectionRange? = null,
    onSelectionChange: (SelectionRange) -> Unit = {},
    onOffsetChange: (Int) -> Unit = {},
    onTouchEnd: () -> Unit = {},
    onCopy: (String) -> Unit = {},
    onReadFromHere: () -> Unit = {},
    onComment: (Int) -> Unit = {},
    onShare: (String) -> Unit = {},
    paragraphIndexOf: (Int) -> Int = { 0 },
    maxCopyLines: Int = 10,
    highlightColor: Color = Color(0xFF4A90D9).copy(alpha = 0.3f),
    handleColor: Color = Color(0xFF4A90D9),
    underlineStyle: UnderlineStyle = UnderlineStyle.NONE,
    // 划线颜色（透明表示不划线）
    underlineColor: Color = Color.Transparent,
    // 是否按可用高度截断排版
    limitHeight: Boolean = false,
    // 完整的 Canvas 渲染样式（其它调用方可省略，会从 style 派生）
    readerStyle: CanvasReaderStyle? = null,
    // 文本颜色样式（纯色/渐变）
    textColorStyle: ReaderTextColorStyle? = null,
    indentLines: Int = 0,
    showDpBadges: Boolean = false,
    // 排版完成后回传
    onLayoutReady: (CanvasReaderLayout) -> Unit = {},
) {
    val density = LocalDensity.current
    // An unspecified font size falls back to 18sp, converted to pixels with the current density.
    val fontSizePx = with(density) { (style.fontSize.takeIf { it.isSpecified } ?: 18.sp).toPx() }
    val lineHeightPx = if (style.lineHeight.isSpecified) {
        with(density) { style.lineHeight.toPx() }
    } else {
        // Without an explicit line height the fallback is 18sp × 1.5 = 27sp, whatever the font
        // size; the coercion below raises it when the font is large.
        with(density) { 18.sp.toPx() } * 1.5f
    }
    val letterSpacingPx = if (style.letterSpacing.isSpecified) {
        with(density) { style.letterSpacing.toPx() }
    } else {
        0f
    }
    val textColorValue = style.color.takeIf { it != Color.Unspecified } ?: Color.Black
    val baseReaderStyle = remember(fontSizePx, lineHeightPx, letterSpacingPx, textColorValue, style.textAlign) {
        // lineHeightPx is raised to at least 1.1 × font size, so lines never overlap. With a 30sp
        // font and the 27sp fallback, 27 < 33, so 33sp is used; with a 20sp font, 27 ≥ 22 and
        // stays.
        CanvasReaderStyle(
            fontSizePx = fontSizePx,
            lineHeightPx = lineHeightPx.coerceAtLeast(fontSizePx * 1.1f),
            letterSpacingPx = letterSpacingPx,
            paragraphSpacingPx = 0f,
            firstLineIndentPx = 0f,
            textColor = textColorValue,
            alignMode = if (style.textAlign == TextAlign.Start) {
                // Only TextAlign.Start maps to FORCE_START; every other alignment, including
                // unspecified, maps to DEFAULT.
                ReaderDebugAlign.FORCE_START
            } else {
                ReaderDebugAlign.DEFAULT
            },
        )
    }
    val readerStyleValue = readerStyle ?: baseReaderStyle
    // Used as the solid text colour when no gradient applies and as the base of the badge pill
    // tint.
    val readerTextColor = readerStyleValue.textColor

    // These callbacks are held as State because the gesture coroutine is keyed only on selectable
    // and layout; reading through State gives it the latest lambdas without restarting detection.
    val currentOnOffsetChange = rememberUpdatedState(onOffsetChange)
    val currentOnTouchEnd = rememberUpdatedState(onTouchEnd)
    val currentOnComment = rememberUpdatedState(onComment)
    val currentOnLayoutReady by rememberUpdatedState(onLayoutReady)

    BoxWithConstraints(modifier = modifier) {
        // Width is rounded to whole pixels and kept at least 1, so the layout engine never
        // receives a zero width.
        val maxWidthPx = with(density) { maxWidth.toPx() }.roundToInt().coerceAtLeast(1)
        val hasFiniteHeight = maxHeight != Dp.Infinity
        // An unbounded parent height becomes Int.MAX_VALUE, which the layout call treats the same
        // as not limiting height.
        val maxHeightPx = if (hasFiniteHeight) {
            with(density) { maxHeight.toPx() }.roundToInt()
        } else {
            Int.MAX_VALUE
        }

        // Only annotations tagged "dp_click" whose item parses as an Int are kept; others are
        // dropped by mapNotNull. The list is recomputed only when the text changes.
        val clickAnnotations = remember(text) {
            text.getStringAnnotations("dp_click", 0, text.length).mapNotNull { range ->
                range.item.toIntOrNull()?.let { dpNumber ->
                    CanvasDpAnnotation(range.start, range.end, dpNumber)
                }
            }
        }
        // Every input that affects line breaking is a key, so the layout is recomputed when any of
        // them changes and reused across other recompositions.
        val layout = remember(
            text,
            readerStyleValue,
            maxWidthPx,
            maxHeightPx,
            limitHeight,
            indentLines,
            showDpBadges,
            clickAnnotations,
        ) {
            // A zero or negative indentLines is passed as a continuation; badge annotations reach
            // the engine only when showDpBadges is true.
            CanvasTextLayoutEngine.layout(
                text = text.text,
                style = readerStyleValue,
                widthPx = maxWidthPx,
                heightPx = if (limitHeight) maxHeightPx else Int.MAX_VALUE,
                isContinuation = indentLines <= 0,
                dpAnnotations = if (showDpBadges) clickAnnotations else emptyList(),
            )
        }
        // With limitHeight and a finite parent, the canvas takes the full height; otherwise it
        // ends at the last line's bottom, or one line height for an empty layout, and never below
        // 1px.
        val canvasHeightPx = if (limitHeight && hasFiniteHeight) {
            maxHeightPx.toFloat()
        } else {
            (layout.lines.lastOrNull()?.bottom ?: readerStyleValue.lineHeightPx).coerceAtLeast(1f)
        }
        val canvasHeightDp = with(density) { canvasHeightPx.toDp() }

        // Fires once per new layout instance, so the caller hears about each re-layout rather than
        // each recomposition.
        LaunchedEffect(layout) {
            currentOnLayoutReady(layout)
        }

        // 点击徽标进入段评，选择中点击其它位置结束触摸，长按回传文本偏移；其余点击留给外层页面（菜单、翻页）
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(canvasHeightDp)
                .pointerInput(selectable, layout) {
                    // Restarts whenever selectable or the layout changes, so hit-testing always
                    // uses the layout being drawn.
                    detectCanvasGestures(layout, selectable, currentOnOffsetChange, currentOnTouchEnd, currentOnComment)
                },
        ) {
            Canvas(modifier = Modifier.fillMaxSize()) {
                drawLayoutBackground(
                    layout = layout,
                    readerStyle = readerStyleValue,
                    textColorStyle = textColorStyle,
                    annotatedText = text,
                    selection = selection,
                    selectable = selectable,
                    highlightColor = highlightColor,
                    fallbackTextColor = readerTextColor,
                    underlineStyle = underlineStyle,
                    underlineColor = underlineColor,
                )
            }
            // The overlay shares the Box's size, and fallbackHeight lets the toolbar be kept
            // within the text area.
            if (selectable) {
                CanvasSelectionOverlay(
                    layout = layout,
                    text = text.text,
                    selection = selection,
                    onSelectionChange = onSelectionChange,
                    onCopy = onCopy,
                    onReadFromHere = onReadFromHere,
                    onComment = onComment,
                    onShare = onShare,
                    paragraphIndexOf = paragraphIndexOf,
                    maxCopyLines = maxCopyLines,
                    handleColor = handleColor,
                    fallbackHeight = canvasHeightPx,
                )
            }
        }
    }
}

/**
 * Paints everything for one layout in a fixed order: span backgrounds, selection highlight, badge
 * pills, glyphs, badge numbers, underlines. Each later layer lands on top, so highlights stay
 * behind the text and underlines over it.
 */
private fun DrawScope.drawLayoutBackground(
    layout: CanvasReaderLayout,
    readerStyle: CanvasReaderStyle,
    textColorStyle: ReaderTextColorStyle?,
    annotatedText: AnnotatedString,
    selection: SelectionRange?,
    selectable: Boolean,
    highlightColor: Color,
    fallbackTextColor: Color,
    underlineStyle: UnderlineStyle,
    underlineColor: Color,
) {
    // The gradient is sized to the whole canvas, so it runs across the block of text instead of
    // restarting per glyph.
    val androidShader = textColorStyle?.toAndroidShader(size.width, size.height)
    val paint = CanvasTextLayoutEngine.textPaint(readerStyle).apply {
        textAlign = Paint.Align.LEFT
        if (androidShader != null) {
            // With a shader set, Android takes colour from the shader but still applies the
            // paint's alpha, so opaque white keeps the gradient fully visible.
            color = android.graphics.Color.WHITE
            shader = androidShader
        } else {
            shader = null
            color = fallbackTextColor.toArgb()
        }
    }

    // Each span with a specified background is filled over the layout's rectangles for its
    // character range.
    annotatedText.spanStyles.forEach { range ->
        val textRange = range.item
        val background = textRange.background
        if (background != Color.Unspecified) {
            layout.selectionRects(range.start, range.end).forEach { rect ->
                drawRect(color = background, topLeft = rect.topLeft, size = rect.size)
            }
        }
    }

    // Drawn only for a non-empty range; unlike the overlay, the range is not clamped to the text
    // length here.
    if (selectable && selection != null && selection.start < selection.end) {
        layout.selectionRects(selection.start, selection.end).forEach { rect ->
            drawRect(color = highlightColor, topLeft = rect.topLeft, size = rect.size)
        }
    }

    // Each badge gets a pill whose corner radius is half its height, tinted with the text colour
    // at 9% alpha.
    layout.dpBadges.forEach { badge ->
        drawRoundRect(
            color = fallbackTextColor.copy(alpha = 0.09f),
            topLeft = badge.rect.topLeft,
            size = badge.rect.size,
            cornerRadius = CornerRadius(badge.rect.height / 2f, badge.rect.height / 2f),
        )
    }

    val canvasNative = drawContext.canvas.nativeCanvas
    // Ranges are end-exclusive, matching annotationEnd; glyphs inside them are skipped because the
    // number is redrawn centred in its pill below.
    val dpRanges = layout.dpBadges.map { it.annotationStart until it.annotationEnd }
    layout.glyphs.forEach { glyph ->
        if (dpRanges.any { glyph.charIndex in it }) return@forEach
        canvasNative.drawText(glyph.char.toString(), glyph.x, glyph.baseline, paint)
    }
    // The annotated substring is drawn as the badge label; coerceIn keeps both indices within
    // layout.text.
    layout.dpBadges.forEach { badge ->
        val number = layout.text.substring(
            badge.annotationStart.coerceIn(0, layout.text.length),
            badge.annotationEnd.coerceIn(0, layout.text.length),
        )
        val centerX = (badge.rect.left + badge.rect.right) / 2f
        // Sets the baseline so the glyphs sit centred vertically. For a rect from 10 to 40 with
        // ascent -16 and descent 4, the centre is 25 and the baseline 25 - (-12)/2 = 31.
        val textY = (badge.rect.top + badge.rect.bottom) / 2f -
            (paint.ascent() + paint.descent()) / 2f
        // The paint is shared with glyph drawing, so its alignment is restored after each badge.
        val oldAlign = paint.textAlign
        paint.textAlign = Paint.Align.CENTER
        canvasNative.drawText(number, centerX, textY, paint)
        paint.textAlign = oldAlign
    }

    // 划线：从每行首字到行尾，画在基线下方
    if (underlineStyle != UnderlineStyle.NONE && underlineColor != Color.Transparent) {
        val strokeWidth = 1.dp.toPx()
        // Dashed is 4dp on and 3dp off; dotted is dots one stroke wide with 2dp gaps. NONE shares
        // the solid branch only to make the when exhaustive, since the outer check excludes it.
        val pathEffect = when (underlineStyle) {
            UnderlineStyle.SOLID, UnderlineStyle.NONE -> null
            UnderlineStyle.DASHED -> PathEffect.dashPathEffect(
                floatArrayOf(4.dp.toPx(), 3.dp.toPx()),
                0f,
            )
            UnderlineStyle.DOTTED -> PathEffect.dashPathEffect(
                floatArrayOf(strokeWidth, 2.dp.toPx()),
                0f,
            )
        }
        val underlineOffset = readerStyle.fontSizePx * 0.22f
        layout.lines.forEach { line ->
            val firstGlyph = line.glyphs.firstOrNull() ?: return@forEach
            val startX = firstGlyph.x
            val endX = line.right
            if (endX > startX) {
                // Clamped so the stroke stays inside the line box. Baseline 50, bottom 56, stroke
                // 3px: 58.8 is clamped to 53.
                val lineY = (line.baseline + underlineOffset).coerceAtMost(line.bottom - strokeWidth)
                drawLine(
                    color = underlineColor,
                    start = Offset(startX, lineY),
                    end = Offset(endX, lineY),
                    strokeWidth = strokeWidth,
                    pathEffect = pathEffect,
                )
            }
        }
    }
}

/** 选择手柄与浮动工具条（复制 / 从这一句开始读 / 段评 / 分享）。 */
@Composable
private fun CanvasSelectionOverlay(
    layout: CanvasReaderLayout,
    text: String,
    selection: SelectionRange?,
    onSelectionChange: (SelectionRange) -> Unit,
    onCopy: (String) -> Unit,
    onReadFromHere: () -> Unit,
    onComment: (Int) -> Unit,
    onShare: (String) -> Unit,
    paragraphIndexOf: (Int) -> Int,
    maxCopyLines: Int,
    handleColor: Color,
    fallbackHeight: Float,
) {
    val density = LocalDensity.current
    // Nothing is drawn without a selection.
    if (selection == null) return
    // Clamps the range to the text: (5, 200) on 100 characters becomes (5, 100), while (50, 20)
    // becomes (50, 50) and returns early as empty.
    val start = selection.start.coerceIn(0, text.length)
    val end = selection.end.coerceIn(start, text.length)
    if (start >= end) return

    val handleRadiusPx = remember(density) { with(density) { 7.dp.toPx() } }
    val startCursor = layout.cursorRect(start)
    val endCursor = layout.cursorRect(end)

    Canvas(modifier = Modifier.fillMaxSize()) {
        val halfWidth = handleRadiusPx * 0.6f
        val rise = handleRadiusPx * 0.4f
        // Each handle is a circle hanging below the cursor, its centre one radius plus 2px under
        // the cursor bottom, joined to the cursor by a triangle. At radius 14px, the triangle's
        // base is 8.4px either side of centre, 5.6px above it.
        val startCenter = Offset(startCursor.left, startCursor.bottom + handleRadiusPx + 2f)
        drawCircle(color = handleColor, radius = handleRadiusPx, center = startCenter)
        drawPath(
            path = Path().apply {
                moveTo(startCursor.left, startCursor.bottom)
                lineTo(startCenter.x - halfWidth, startCenter.y - rise)
                lineTo(startCenter.x + halfWidth, startCenter.y - rise)
                close()
            },
            color = handleColor,
            style = Fill,
        )
        // The end handle hangs from the right edge of the end cursor, mirroring the start handle's
        // left edge.
        val endCenter = Offset(endCursor.right, endCursor.bottom + handleRadiusPx + 2f)
        drawCircle(color = handleColor, radius = handleRadiusPx, center = endCenter)
        drawPath(
            path = Path().apply {
                moveTo(endCursor.right, endCursor.bottom)
                lineTo(endCenter.x - halfWidth, endCenter.y - rise)
                lineTo(endCenter.x + halfWidth, endCenter.y - rise)
                close()
            },
            color = handleColor,
            style = Fill,
        )
    }

    // Half of the 32dp touch box, so each box is centred horizontally on its cursor and starts at
    // the cursor bottom, covering the drawn handle.
    val touchHalfPx = remember(density) { with(density) { 16.dp.toPx() } }
    val touchSizeDp = 32.dp
    val currentOnSelectionChange by rememberUpdatedState(onSelectionChange)
    // Read through State because the drag detectors are keyed only on layout and outlive
    // individual selection changes.
    val currentStart by rememberUpdatedState(start)
    val currentEnd by rememberUpdatedState(end)
    val currentStartCursor by rememberUpdatedState(startCursor)
    val currentEndCursor by rememberUpdatedState(endCursor)

    Box(
        modifier = Modifier
            .offset { IntOffset((startCursor.left - touchHalfPx).roundToInt(), startCursor.bottom.roundToInt()) }
            .size(touchSizeDp)
            .pointerInput(layout) {
                detectDragGestures { change, _ ->
                    change.consume()
                    // Drag positions arrive relative to the 32dp touch box, so the box's x offset
                    // (cursor x minus half the touch size) is added back, and the cursor top in
                    // place of its bottom maps a touch on the handle onto the cursor's own line.
                    val position = Offset(
                        change.position.x + currentStartCursor.left - touchHalfPx,
                        change.position.y + currentStartCursor.top,
                    )
                    // The start is capped at end - 1, so dragging past the end handle still leaves
                    // at least one character selected; a callback fires only when the offset
                    // actually changes.
                    val newStart = layout.offsetForPosition(position).coerceIn(0, (currentEnd - 1).coerceAtLeast(0))
                    if (newStart != currentStart) {
                        currentOnSelectionChange(SelectionRange(newStart, currentEnd))
                    }
                }
            },
    )
    Box(
        modifier = Modifier
            .offset { IntOffset((endCursor.right - touchHalfPx).roundToInt(), endCursor.bottom.roundToInt()) }
            .size(touchSizeDp)
            .pointerInput(layout) {
                detectDragGestures { change, _ ->
                    change.consume()
                    // Positions are converted back to layout space the same way as for the start
                    // handle, using the end cursor's right edge.
                    val position = Offset(
                        change.position.x + currentEndCursor.right - touchHalfPx,
                        change.position.y + currentEndCursor.top,
                    )
                    // The end is kept between start + 1 and the text length, so the selection
                    // never collapses or runs past the text.
                    val newEnd = layout.offsetForPosition(position).coerceIn(currentStart + 1, text.length)
                    if (newEnd != currentEnd) {
                        currentOnSelectionChange(SelectionRange(currentStart, newEnd))
                    }
                }
            },
    )

    // 浮动工具条：优先放在选区首行上方，放不下时放到下方
    var toolbarHeightPx by remember { mutableIntStateOf(0) }
    // Until onSizeChanged reports the real height, a 44dp estimate places the toolbar; the
    // measured height then triggers recomposition and a corrected position.
    val gapPx = with(density) { 6.dp.toPx() }
    val anchorLine = layout.lineForOffset(start)
    val toolbarHeight = toolbarHeightPx.takeIf { it > 0 }?.toFloat() ?: with(density) { 44.dp.toPx() }
    val maxTop = (fallbackHeight - toolbarHeight).coerceAtLeast(0f)
    // Preference order is above the first selected line, then below it, then clamped into the
    // canvas. With line top 30, bottom 60, toolbar 44, gap 6 and canvas 200: above gives -20, so
    // below at 66, within the limit of 156, is used.
    val aboveTop = (anchorLine?.top ?: 0f) - toolbarHeight - gapPx
    val belowTop = (anchorLine?.bottom ?: 0f) + gapPx
    val toolbarTop = when {
        aboveTop >= 0f -> aboveTop
        belowTop <= maxTop -> belowTop
        else -> aboveTop.coerceIn(0f, maxTop)
    }

    // The copy limit counts paragraphs spanned, from the first selected character to the last. A
    // selection from paragraph 3 to 5 counts 3; with the default paragraphIndexOf, always 1.
    val startParagraphIndex = paragraphIndexOf(start)
    val endParagraphIndex = paragraphIndexOf(maxOf(end - 1, start))
    val lineCount = (endParagraphIndex - startParagraphIndex + 1).coerceAtLeast(1)
    val isValid = lineCount <= maxCopyLines
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .offset { IntOffset(0, toolbarTop.roundToInt()) },
        contentAlignment = Alignment.TopCenter,
    ) {
        Row(
            modifier = Modifier
                .onSizeChanged { toolbarHeightPx = it.height }
                .horizontalScroll(rememberScrollState())
                .background(Color(0xFF333333), RoundedCornerShape(8.dp))
                .padding(horizontal = 4.dp, vertical = 2.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // When over the limit, the copy item is shown dimmed and its click is disabled.
            Text(
                text = if (isValid) "复制" else "超出10行",
                modifier = Modifier
                    .clickable(enabled = isValid) { onCopy(text.substring(start, end)) }
                    .padding(horizontal = 12.dp, vertical = 8.dp),
                color = if (isValid) Color.White else Color.White.copy(alpha = 0.4f),
                fontSize = 13.sp,
            )
            ToolbarDivider()
            Text(
                text = "从这一句开始读",
                modifier = Modifier
                    .clickable { onReadFromHere() }
                    .padding(horizontal = 10.dp, vertical = 8.dp),
                color = Color.White,
                fontSize = 13.sp,
            )
            ToolbarDivider()
            // The comment action reports the paragraph of the last selected character.
            Text(
                text = "段评",
                modifier = Modifier
                    .clickable { onComment(paragraphIndexOf((end - 1).coerceAtLeast(start))) }
                    .padding(horizontal = 12.dp, vertical = 8.dp),
                color = Color.White,
                fontSize = 13.sp,
            )
            ToolbarDivider()
            // Share sends the same clamped substring that copy would.
            Text(
                text = "分享",
                modifier = Modifier
                    .clickable { onShare(text.substring(start, end)) }
                    .padding(horizontal = 12.dp, vertical = 8.dp),
                color = Color.White,
                fontSize = 13.sp,
            )
        }
    }
}

@Composable
private fun ToolbarDivider() {
    // A thin vertical rule placed between toolbar actions.
    Box(
        modifier = Modifier
            .width(0.5.dp)
            .height(16.dp)
            .background(Color.White.copy(alpha = 0.3f)),
    )
}

private fun Rect.inflate(delta: Float): Rect = Rect(
    left = left - delta,
    top = top - delta,
    right = right + delta,
    bottom = bottom + delta,
)

/**
 * Returns a shader only in gradient mode; any other mode gives null, and the caller falls back to
 * the solid text colour.
 */
private fun ReaderTextColorStyle.toAndroidShader(
    widthPx: Float,
    heightPx: Float,
): Shader? {
    if (mode != TextColorMode.GRADIENT) return null
    // parseReaderHexColor is given a default Color alongside each hex string.
    val startColor = parseReaderHexColor(gradientStartHex, Color(0xFFBB6BD9)).toArgb()
    val endColor = parseReaderHexColor(gradientEndHex, Color(0xFF2F80ED)).toArgb()
    // Width and height are kept at least 1px, so a zero-sized canvas never yields a gradient with
    // identical start and end points.
    val width = widthPx.coerceAtLeast(1f)
    val height = heightPx.coerceAtLeast(1f)
    // Each direction picks start and end points in canvas coordinates; DIAGONAL_UP runs from the
    // bottom-left to the top-right corner.
    val points = when (gradientDirection) {
        TextGradientDirection.VERTICAL -> floatArrayOf(0f, 0f, 0f, height)
        TextGradientDirection.HORIZONTAL -> floatArrayOf(0f, 0f, width, 0f)
        TextGradientDirection.DIAGONAL_DOWN -> floatArrayOf(0f, 0f, width, height)
        TextGradientDirection.DIAGONAL_UP -> floatArrayOf(0f, height, width, 0f)
    }
    // CLAMP extends the end colours past the gradient's endpoints.
    return LinearGradient(
        points[0],
        points[1],
        points[2],
        points[3],
        startColor,
        endColor,
        Shader.TileMode.CLAMP,
    )
}
