/*
 * Changes the font in both config and FontManager only after its download succeeds.
 */
package com.example.hutaoappv1.ui.reader_v3

import com.example.hutaoappv1.data.model.ReaderConfig

suspend fun selectFontItem(font: FontItem, config: ReaderConfig) {
    val ok = FontManager.downloadFont(font.id)
    if (ok) { config.fontId = font.id; FontManager.selectFont(font.id) }
}
