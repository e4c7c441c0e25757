/*
 * Clears the shared playback state when a voice clip finishes, then releases the player and
 * empties the ref that held it.
 */
package com.example.hutaoappv1.ui.screens

import android.media.MediaPlayer

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope

internal class VoiceCompletionListener(
    private val scope: CoroutineScope,
    private val voicePlayerRef: MutableState<MediaPlayer?>,
    private val playingVoiceMsgId: MutableState<String>,
    private val voicePlayProgress: MutableState<Float>
) : MediaPlayer.OnCompletionListener {
    override fun onCompletion(player: MediaPlayer) {
        // Clearing the id also stops the progress poll loop, which checks it on each pass.
        playingVoiceMsgId.value = ""
        voicePlayProgress.value = 0f
        runCatching { player.release() }
        voicePlayerRef.value = null
    }
}
