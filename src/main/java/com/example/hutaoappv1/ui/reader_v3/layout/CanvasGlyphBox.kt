/*
 * Stores one laid-out character with its indices and geometry.
 */
package com.example.hutaoappv1.ui.reader_v3.layout

import androidx.compose.ui.geometry.Rect

data class CanvasGlyphBox(
    val char: Char,
    val charIndex: Int,
    val paragraphIndex: Int,
    /** Layout：绘制原点 X */
    val x: Float,
    val baseline: Float,
    val width: Float,
    val advance: Float,
    val top: Float,
    val bottom: Float,
) {
    /**
     * Spans the larger of width and advance, so zero-width glyphs stay hittable.
     */
    val rect: Rect
        get() = Rect(x, top, x + width.coerceAtLeast(advance), bottom)
}
