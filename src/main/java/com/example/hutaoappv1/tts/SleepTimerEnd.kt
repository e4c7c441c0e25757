/*
 * Sleeps until the timer target, then clears the timer state and stops playback.
 */
package com.example.hutaoappv1.tts

import kotlinx.coroutines.delay

internal suspend fun ReaderTtsController.sleepTimerEnd(target: Long) {
    delay((target - System.currentTimeMillis()).coerceAtLeast(0L))
    // A rescheduled or cancelled timer changes this value, so a stale run does nothing.
    if (sleepTimerEndAtMs == target) {
        sleepTimerEndAtMs = 0L
        sleepTimerLabel = ""
        sleepTimerJob = null
        updatePanelMessage("睡眠定时已结束")
        stop()
    }
}
