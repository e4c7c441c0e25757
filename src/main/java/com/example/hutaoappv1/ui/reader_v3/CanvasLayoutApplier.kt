/*
 * Hands a canvas layout to the current layout callback, read from its State holder at call time.
 */
package com.example.hutaoappv1.ui.reader_v3

import androidx.compose.runtime.State
import com.example.hutaoappv1.ui.reader_v3.layout.CanvasReaderLayout

fun applyCanvasLayout(layout: CanvasReaderLayout, currentOnCanvasLayout: State<(CanvasReaderLayout) -> Unit>) {
    currentOnCanvasLayout.value(layout)
}
