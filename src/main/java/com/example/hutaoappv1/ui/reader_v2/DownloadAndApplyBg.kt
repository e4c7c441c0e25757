/*
 * Downloads bg's image, then sets bg as the current background.
 */
package com.example.hutaoappv1.ui.reader_v2

suspend fun downloadAndApplyBg(bg: ReadingBgItem) {
    ReadingBgManager.downloadBgImage(bg.bgUrl, bg.bgId)
    ReadingBgManager.setCurrentBg(bg.bgId)
}
