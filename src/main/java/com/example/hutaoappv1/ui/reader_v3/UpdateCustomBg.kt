/*
 * Applies new settings to the background currently selected through config.customBgId.
 */
package com.example.hutaoappv1.ui.reader_v3

import com.example.hutaoappv1.data.model.ReaderConfig

suspend fun updateCustomBg(config: ReaderConfig, updatedConfig: BgConfig) {
    ReadingBgManager.editBg(config.customBgId, config = updatedConfig)
}
