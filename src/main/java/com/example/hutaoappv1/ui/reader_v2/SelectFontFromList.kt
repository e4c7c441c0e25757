/*
 * Downloads a font and, only if that succeeds, stores its id in the config and selects it.
 */
package com.example.hutaoappv1.ui.reader_v2

import com.example.hutaoappv1.data.model.ReaderConfig

suspend fun selectFontFromList(
    font: FontItem,
    config: ReaderConfig
) {
    val success = FontManager.downloadFont(font.id)
    if (success) {
        config.fontId = font.id
        FontManager.selectFont(font.id)
    }
}
