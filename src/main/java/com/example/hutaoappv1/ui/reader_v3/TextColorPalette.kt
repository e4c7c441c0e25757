package com.example.hutaoappv1.ui.reader_v3

import com.example.hutaoappv1.data.model.ReaderTextColorStyle

/** 颜色方案：一组可复用的正文颜色配置。 */
data class TextColorPalette(
    val id: String,
    val name: String,
    val style: ReaderTextColorStyle,
    val createdAt: Long
)
