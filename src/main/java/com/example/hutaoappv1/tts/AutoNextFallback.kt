/*
 * Polls each second while an auto-next announcement is queued, then navigates once no player
 * exists or nothing remains pending.
 */
package com.example.hutaoappv1.tts

import kotlinx.coroutines.delay

internal suspend fun ReaderTtsController.autoNextFallback() {
    while (isAutoNextInFlight && autoNextAnnouncementQueued) {
        val player = audioPlayer
        if (player == null || !player.hasPendingPlayback()) {
            navigateAutoNextIfReady("announcement playback drained")
            return
        }
        delay(1_000L)
    }
}
