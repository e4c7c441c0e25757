/*
 * Starts playback once asynchronous preparation finishes, then launches a coroutine in the
 * caller's scope that keeps the progress value updated.
 */
package com.example.hutaoappv1.ui.screens

import android.media.MediaPlayer

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class VoicePreparedListener(
    private val coroutineScope: CoroutineScope,
    private val message: ChatMessage,
    private val playingVoiceMsgId: MutableState<String>,
    private val voicePlayProgress: MutableState<Float>
) : MediaPlayer.OnPreparedListener {
    override fun onPrepared(player: MediaPlayer) {
        // The poll loop checks isPlaying on entry, so playback is started first, or the loop could
        // exit at once.
        player.start()
        coroutineScope.launch {
            pollPlayProgress(message, player, playingVoiceMsgId, voicePlayProgress)
        }
    }
}
