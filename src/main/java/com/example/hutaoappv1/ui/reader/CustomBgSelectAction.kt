/*
 * Downloads a background's image first, then marks that background as the current one.
 */
package com.example.hutaoappv1.ui.reader

class CustomBgSelectAction(private val bgItem: ReadingBgItem) {
    suspend operator fun invoke() {
        ReadingBgManager.downloadBgImage(bgItem.bgUrl, bgItem.bgId)
        ReadingBgManager.setCurrentBg(bgItem.bgId)
    }
}
