/*
 * Applies edited background settings to the background whose id the config currently holds.
 */
package com.example.hutaoappv1.ui.reader_v2

import com.example.hutaoappv1.data.model.ReaderConfig

suspend fun updateCustomBg(config: ReaderConfig, updatedConfig: BgConfig) {
    ReadingBgManager.editBg(
        bgId = config.customBgId,
        config = updatedConfig
    )
}
