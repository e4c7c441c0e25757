/*
 * Downloads a font and makes it current in config and FontManager only if the download succeeds.
 */
package com.example.hutaoappv1.ui.reader_v3

import com.example.hutaoappv1.data.model.ReaderConfig

private suspend fun downloadCompactFont(font: FontItem, config: ReaderConfig) {
    if (FontManager.downloadFont(font.id)) { config.fontId = font.id; FontManager.selectFont(font.id) }
}
