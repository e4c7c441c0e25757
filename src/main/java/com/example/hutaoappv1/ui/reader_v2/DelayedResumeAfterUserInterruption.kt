/*
 * Waits 1.5 seconds, then lets the auto-read controller resume after the user interrupted it.
 */
package com.example.hutaoappv1.ui.reader_v2

import kotlinx.coroutines.delay

suspend fun delayedResumeAfterUserInterruption(autoReadController: AutoReadController) {
    delay(1500)
    autoReadController.resumeAfterUserInterruption()
}
