/*
 * Deletes a custom background and also unsets it in the reader config when it was the active one.
 */
package com.example.hutaoappv1.ui.reader_v3

import com.example.hutaoappv1.data.model.ReaderConfig

// ── 背景管理 ─────────────────────────────────────────────────────

suspend fun deleteCustomBg(bgItem: ReadingBgItem, config: ReaderConfig) {
    ReadingBgManager.deleteBg(bgItem.bgId)
    if (config.customBgId == bgItem.bgId) {
        // Both fields are reset together, so the config no longer points at the deleted
        // background.
        config.customBgId = -1; config.customBgUrl = ""
    }
}
