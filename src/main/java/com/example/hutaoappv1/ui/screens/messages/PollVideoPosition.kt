/*
 * Copies the player's position into videoPositionMs every 500 ms while videoPlaying is true, and
 * returns once it turns false.
 */
package com.example.hutaoappv1.ui.screens.messages

import android.media.MediaPlayer
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

internal suspend fun pollVideoPosition(
    mediaPlayerRef: MutableState<MediaPlayer?>,
    videoPlaying: MutableState<Boolean>,
    videoPositionMs: MutableState<Int>
) {
    while (videoPlaying.value) {
        // If there is no player, this sample is skipped but polling goes on.
        mediaPlayerRef.value?.let { player ->
            runCatching {
                videoPositionMs.value = player.currentPosition
            }
        }
        delay(500L)
    }
}
