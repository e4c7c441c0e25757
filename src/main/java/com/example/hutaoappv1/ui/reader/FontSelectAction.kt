/*
 * Downloads a font and, only if that succeeds, stores its id in the reader config and selects it.
 */
package com.example.hutaoappv1.ui.reader

import com.example.hutaoappv1.data.model.ReaderConfig

class FontSelectAction(
    private val font: FontItem,
    private val config: ReaderConfig
) {
    suspend operator fun invoke() {
        if (FontManager.downloadFont(font.id)) {
            config.fontId = font.id
            FontManager.selectFont(font.id)
        }
    }
}
