/*
 * Converts reader settings given in density-independent units into a pixel-based style. It also
 * adds helpers that round floats to non-negative pixels, turn a Rect into a Size, and find the
 * first item matching an index-aware predicate.
 */
package com.example.hutaoappv1.ui.reader_v3.layout

import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size

import com.example.hutaoappv1.data.model.ReaderConfig
import com.example.hutaoappv1.ui.reader_v3.FontManager

import kotlin.math.roundToInt

fun ReaderConfig.toCanvasReaderStyle(density: Float): CanvasReaderStyle {
    val fontPx = (fontSize * density)
    // Line height never drops below 1.1x the font size
    val lineHeightPx = maxOf((fontSize * lineHeightMultiplier * density), fontPx * 1.1f)
    // Negative paragraph spacing settings clamp to 0f.
    val paragraphSpacingPx = maxOf((fontSize * paragraphSpacing * density), 0f)
    // The indent is a count of font widths, e.g. fontSize 16 at density 2 with count 2 gives 64px.
    val firstLineIndentPx = if (firstLineIndentEnabled) fontPx * firstLineIndentCount else 0f
    return CanvasReaderStyle(
        fontSizePx = fontPx,
        lineHeightPx = lineHeightPx,
        letterSpacingPx = letterSpacing * density,
        paragraphSpacingPx = paragraphSpacingPx,
        firstLineIndentPx = firstLineIndentPx,
        textColor = articleTextColor,
        alignMode = debugAlignMode,
        typeface = FontManager.getTypeface(fontId)

    )
}

/**
 * Rounds to nearest, then clamps, so -0.4f and -3f both give 0.
 */
fun Float.toIntPx(): Int = roundToInt().coerceAtLeast(0)


fun Rect.toSize(): Size = Size(width = width, height = height)

private inline fun <T> List<T>.firstOrNullIndexed(predicate: (Int, T) -> Boolean): T? {
    for (index in indices) {
        val item = this[index]
        if (predicate(index, item)) return item
    }
    return null
}
