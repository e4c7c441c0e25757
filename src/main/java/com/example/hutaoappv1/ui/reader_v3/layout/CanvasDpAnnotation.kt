/*
 * Carries one annotated text range, start to end, with its dpIndex.
 */
package com.example.hutaoappv1.ui.reader_v3.layout

data class CanvasDpAnnotation(
    val start: Int,
    val end: Int,
    val dpIndex: Int,
)
