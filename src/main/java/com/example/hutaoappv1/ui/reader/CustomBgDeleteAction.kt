/*
 * Deletes one custom background through ReadingBgManager, then clears the config's id and url when
 * they referred to that background.
 */
package com.example.hutaoappv1.ui.reader

import com.example.hutaoappv1.data.model.ReaderConfig

class CustomBgDeleteAction(
    private val bgItem: ReadingBgItem,
    private val config: ReaderConfig
) {
    suspend operator fun invoke() {
        ReadingBgManager.deleteBg(bgItem.bgId)
        if (config.customBgId == bgItem.bgId) { config.customBgId = -1; config.customBgUrl = "" }
    }
}
