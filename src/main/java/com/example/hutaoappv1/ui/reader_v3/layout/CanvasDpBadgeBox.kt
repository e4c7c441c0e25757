/*
 * Pairs a dpIndex and its annotation range with a drawn Rect.
 */
package com.example.hutaoappv1.ui.reader_v3.layout

import androidx.compose.ui.geometry.Rect

data class CanvasDpBadgeBox(
    val dpIndex: Int,
    val annotationStart: Int,
    val annotationEnd: Int,
    val rect: Rect,
)
