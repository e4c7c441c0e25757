package com.example.hutaoappv1.ui.reader_v3

/**
 * 选中区域
 */
data class SelectionRange(val start: Int, val end: Int)
