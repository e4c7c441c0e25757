/*
 * Downloads the font; only on success is it stored in config and selected.
 */
package com.example.hutaoappv1.ui.reader_v2

import com.example.hutaoappv1.data.model.ReaderConfig

suspend fun downloadAndSelectFont(font: FontItem, config: ReaderConfig) {
    if (FontManager.downloadFont(font.id)) {
        config.fontId = font.id
        FontManager.selectFont(font.id)
    }
}
