/*
 * Describes one laid-out line by its character range, vertical metrics and positioned glyph boxes.
 */
package com.example.hutaoappv1.ui.reader_v3.layout

data class CanvasReaderLine(
    val lineIndex: Int,
    val paragraphIndex: Int,
    val start: Int,
    val end: Int,
    val top: Float,
    val baseline: Float,
    val bottom: Float,
    val glyphs: List<CanvasGlyphBox>,
    val isParagraphLastLine: Boolean
) {
    /**
     * The right edge is the last glyph's x plus its advance, and 0f for a line with no glyphs.
     */
    val right: Float get() = glyphs.lastOrNull()?.let { it.x + it.advance } ?: 0f
}
