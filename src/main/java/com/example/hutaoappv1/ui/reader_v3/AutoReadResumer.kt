/*
 * Waits one and a half seconds, then asks the auto-read controller to resume after a user
 * interruption.
 */
package com.example.hutaoappv1.ui.reader_v3

import kotlinx.coroutines.delay

class AutoReadResumer(private val autoReadController: AutoReadController) {
    suspend fun resume() {
        delay(1500)
        autoReadController.resumeAfterUserInterruption()
    }
}
