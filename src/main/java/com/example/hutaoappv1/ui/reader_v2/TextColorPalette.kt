package com.example.hutaoappv1.ui.reader_v2

import com.example.hutaoappv1.data.model.ReaderTextColorStyle

/**
 * Describes a named, identified text color style with its creation timestamp.
 */
data class TextColorPalette(
    val id: String,
    val name: String,
    val style: ReaderTextColorStyle,
    val createdAt: Long
)
