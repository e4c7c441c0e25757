/*
 * Maps between text offsets and canvas positions for one laid-out block of text. offsetForPosition
 * turns a touch point into an offset, and cursorRect and selectionRects turn offsets back into
 * rectangles, using each line's start, end, right and glyphs. Offsets are clamped to
 * 0..text.length first.
 */
package com.example.hutaoappv1.ui.reader_v3.layout

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect

/**
 * Canvas 阅读器的行内布局结果（点击 / 选区 / 光标都只依赖这一套数据）。
 */
data class CanvasReaderLayout(
    val text: String,
    val width: Float,
    val height: Float,
    val lines: List<CanvasReaderLine>,
    val glyphs: List<CanvasGlyphBox>,
    val dpBadges: List<CanvasDpBadgeBox>,
    /** Layout 实际消耗到的偏移 */
    val endOffset: Int,
    val hasOverflow: Boolean,
) {
    fun lineForOffset(offset: Int): CanvasReaderLine? {
        if (lines.isEmpty()) return null
        val o = offset.coerceIn(0, text.length)
        // An offset equal to a line's end belongs to the next line when that line starts there.
        // Otherwise the fallback is the last line ending at or before the offset, then the first
        // line.
        return lines.withIndex().firstOrNull { (index, line) -> o in line.start..line.end && (o != line.end || lines.getOrNull(index + 1)?.start != o) }?.value
            ?: lines.lastOrNull { o >= it.end } ?: lines.first()
    }

    fun offsetForPosition(position: Offset): Int {
        if (glyphs.isEmpty()) return 0
        // Picks the line whose vertical band is nearest the point; points inside a band score
        // zero, and ties go to the earliest line.
        val line = lines.minByOrNull { line ->
            when {
                position.y < line.top -> line.top - position.y
                position.y > line.bottom -> position.y - line.bottom
                else -> 0f
            }
        } ?: return 0
        val glyph = line.glyphs.minByOrNull { g ->
            val cx = g.x + g.advance / 2f
            kotlin.math.abs(position.x - cx)
        } ?: return line.start
        // A point right of the glyph's centre puts the caret after it. For example, x=15 on a
        // glyph at x=0 with advance 20 gives charIndex+1.
        return if (position.x > glyph.x + glyph.advance / 2f) {
            (glyph.charIndex + 1).coerceAtMost(text.length)
        } else {
            glyph.charIndex.coerceIn(0, text.length)
        }
    }

    fun cursorRect(offset: Int): Rect {
        if (lines.isEmpty()) return Rect.Zero
        val o = offset.coerceIn(0, text.length)
        val line = lineForOffset(o) ?: lines.first()
        val x = when {
            o <= line.start -> line.glyphs.firstOrNull()?.x ?: 0f
            o >= line.end -> line.right
            else -> line.glyphs.firstOrNull { it.charIndex >= o }?.x ?: line.right
        }
        return Rect(x, line.top, x + 1f, line.bottom)
    }

    fun selectionRects(start: Int, end: Int): List<Rect> {
        val s = start.coerceIn(0, text.length)
        // End is clamped to at least start, so a reversed range comes out empty.
        val e = end.coerceIn(s, text.length)
        if (s >= e) return emptyList()
        val rects = mutableListOf<Rect>()
        lines.forEach { line ->
            val ls = s.coerceAtLeast(line.start)
            val le = e.coerceAtMost(line.end)
            // Lines outside the range are skipped; each line the range touches yields one rect at
            // least 1 px wide.
            if (ls >= le) return@forEach
            val left = when {
                ls <= line.start -> line.glyphs.firstOrNull()?.x ?: 0f
                else -> line.glyphs.firstOrNull { it.charIndex >= ls }?.x ?: line.right
            }
            val right = when {
                le >= line.end -> line.right
                else -> line.glyphs.firstOrNull { it.charIndex >= le }?.x ?: line.right
            }
            rects += Rect(left, line.top, right.coerceAtLeast(left + 1f), line.bottom)
        }
        return rects
    }
}
