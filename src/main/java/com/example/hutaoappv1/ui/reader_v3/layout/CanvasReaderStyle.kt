/*
 * Groups pixel-sized text metrics with a color, an alignment mode and an optional typeface.
 */
package com.example.hutaoappv1.ui.reader_v3.layout

import android.graphics.Typeface

import androidx.compose.ui.graphics.Color

import com.example.hutaoappv1.data.model.ReaderDebugAlign

data class CanvasReaderStyle(
    val fontSizePx: Float,
    val lineHeightPx: Float,
    val letterSpacingPx: Float,
    val paragraphSpacingPx: Float,
    val firstLineIndentPx: Float,
    val textColor: Color,
    val alignMode: ReaderDebugAlign,
    val typeface: Typeface? = null
) {
    /**
     * Every mode except FORCE_START turns justification on.
     */
    val justify: Boolean
        get() = alignMode != ReaderDebugAlign.FORCE_START
}
