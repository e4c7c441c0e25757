/*
 * Waits, then signals that auto-follow may resume by incrementing a version counter.
 */
package com.example.hutaoappv1.tts

import kotlinx.coroutines.delay

internal suspend fun ReaderTtsController.resumeAutoFollowAfter(duration: Long, reason: String) {
    delay(duration)
    // Skipped when suppression was extended during the wait to a later time.
    if (autoFollowSuppressedUntilMs <= System.currentTimeMillis()) {
        autoFollowResumeVersion += 1
        TtsDebugLog.hl(
            "auto-follow resume reason=$reason version=$autoFollowResumeVersion"
        )
    }
}
