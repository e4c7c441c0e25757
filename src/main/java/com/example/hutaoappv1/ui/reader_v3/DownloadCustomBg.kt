/*
 * Downloads a background image, then sets it as the current background.
 */
package com.example.hutaoappv1.ui.reader_v3

suspend fun downloadCustomBg(bgItem: ReadingBgItem) {
    ReadingBgManager.downloadBgImage(bgItem.bgUrl, bgItem.bgId)
    ReadingBgManager.setCurrentBg(bgItem.bgId)
}
