package com.example.hutaoappv1.ui.reader

/**
 * Data class for selection range (character offsets in plain text).
 */
data class SelectionRange(val start: Int, val end: Int)
