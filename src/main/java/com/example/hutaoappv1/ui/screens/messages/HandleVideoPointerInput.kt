/*
 * Handles taps on the video surface. A long press opens the save sheet. A tap toggles the
 * controls, except when the controls are visible during normal playback, where it pauses or
 * resumes the player.
 */
package com.example.hutaoappv1.ui.screens.messages

import android.media.MediaPlayer
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope

internal suspend fun PointerInputScope.handleVideoPointerInput(
    showSaveSheet: MutableState<Boolean>,
    mediaPlayerRef: MutableState<MediaPlayer?>,
    videoCompleted: MutableState<Boolean>,
    videoLoading: MutableState<Boolean>,
    showControls: MutableState<Boolean>,
    videoPlaying: MutableState<Boolean>
) {
    detectTapGestures(
        onLongPress = { showSaveSheet.value = true },
        onTap = {
            if (videoCompleted.value || videoLoading.value) {
                // While the video is loading or has finished, a tap only toggles the controls and
                // never touches the player.
                showControls.value = !showControls.value
            } else if (showControls.value) {
                // If no player exists yet, the tap does nothing.
                val player = mediaPlayerRef.value ?: return@detectTapGestures
                // If the player throws, the error is swallowed and videoPlaying keeps its old
                // value.
                runCatching {
                    if (player.isPlaying) {
                        player.pause()
                        videoPlaying.value = false
                    } else {
                        player.start()
                        videoPlaying.value = true
                    }
                }
            } else {
                showControls.value = true
            }
        }
    )
}
