/*
 * Effect cleanup that releases the shared player and ignores any error it throws. It then always
 * sets the ref to null, so later code never reaches a released player.
 */
package com.example.hutaoappv1.ui.screens

import android.media.MediaPlayer

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState

internal class VideoPlayerDisposable(
    private val scope: DisposableEffectScope,
    private val mediaPlayerRef: MutableState<MediaPlayer?>
) : DisposableEffectResult {
    override fun dispose() {
        try {
            mediaPlayerRef.value?.release()
        } catch (_: Throwable) {
        }
        mediaPlayerRef.value = null
    }
}
