/*
 * Hides the video controls four seconds after the call, but only if controls are showing and the
 * video is playing.
 */
package com.example.hutaoappv1.ui.screens.messages

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

internal suspend fun autoHideControls(
    showControls: MutableState<Boolean>,
    videoPlaying: MutableState<Boolean>
) {
    if (showControls.value && videoPlaying.value) {
        delay(4_000)
        showControls.value = false
    }
}
