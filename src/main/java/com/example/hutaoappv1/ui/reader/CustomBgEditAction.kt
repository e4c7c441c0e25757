/*
 * Applies an updated BgConfig to whichever background the reader config currently selects by its
 * customBgId.
 */
package com.example.hutaoappv1.ui.reader

import com.example.hutaoappv1.data.model.ReaderConfig

class CustomBgEditAction(
    private val config: ReaderConfig,
    private val updatedConfig: BgConfig
) {
    suspend operator fun invoke() {
        ReadingBgManager.editBg(config.customBgId, config = updatedConfig)
    }
}
