/*
 * Restores the window's status and navigation bar colors and frees the shared media player once
 * the owning disposable effect leaves composition.
 */
package com.example.hutaoappv1.ui.screens.messages

import android.media.MediaPlayer
import android.view.Window
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState

private class ChatScreenDisposable(
    private val oldStatusBarColor: Int?,
    private val oldNavBarColor: Int?,
    private val thisDisposableEffect: DisposableEffectScope,
    private val window: Window?,
    private val mediaPlayerRef: MutableState<MediaPlayer?>
) : DisposableEffectResult by thisDisposableEffect.onDispose({
        /**
         * A null saved color leaves that bar's current color untouched, and a null window skips
         * both bars.
         */
        oldStatusBarColor?.let { color -> window?.statusBarColor = color }
        oldNavBarColor?.let { color -> window?.navigationBarColor = color }
        runCatching {
            mediaPlayerRef.value?.release()
            mediaPlayerRef.value = null
        }
    })
