/*
 * Removes a custom background and, if the reader config is using it, resets its background fields.
 */
package com.example.hutaoappv1.ui.reader_v2

import com.example.hutaoappv1.data.model.ReaderConfig

suspend fun deleteCustomBg(bgItem: ReadingBgItem, config: ReaderConfig) {
    ReadingBgManager.deleteBg(bgItem.bgId)
    if (config.customBgId == bgItem.bgId) {
        config.customBgId = -1
        config.customBgUrl = ""
    }
}
