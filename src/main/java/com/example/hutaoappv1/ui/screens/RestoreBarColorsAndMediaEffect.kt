/*
 * Undoes a screen's system bar and media setup when its disposable effect ends: each saved colour
 * is put back only if it was recorded, then the shared player is released and cleared.
 */
package com.example.hutaoappv1.ui.screens

import android.media.MediaPlayer
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope

class RestoreBarColorsAndMediaEffect(
    private val oldStatusBarColor: Int?,
    private val oldNavBarColor: Int?,
    private val scope: DisposableEffectScope,
    private val window: android.view.Window?,
    private val mediaPlayerRef: androidx.compose.runtime.MutableState<MediaPlayer?>,
) : DisposableEffectResult {

    // Puts back the saved system bar colours and releases the media player, ignoring release failures.
    override fun dispose() {
        oldStatusBarColor?.let { window?.setStatusBarColor(it) }
        oldNavBarColor?.let { window?.setNavigationBarColor(it) }
        runCatching {
            mediaPlayerRef.value?.release()
            // If release throws, runCatching skips this reset and the state keeps the old player.
            mediaPlayerRef.value = null
        }
    }
}
