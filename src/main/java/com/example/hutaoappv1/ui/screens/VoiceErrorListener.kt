/*
 * Handles MediaPlayer errors by clearing the playing message id and the progress, and by setting a
 * failure hint.
 */
package com.example.hutaoappv1.ui.screens

import android.media.MediaPlayer

import androidx.compose.runtime.MutableState

internal class VoiceErrorListener(
    private val playingVoiceMsgId: MutableState<String>,
    private val voicePlayProgress: MutableState<Float>,
    private val operationHint: MutableState<String>
) : MediaPlayer.OnErrorListener {
    override fun onError(player: MediaPlayer, what: Int, extra: Int): Boolean {
        // Clearing the id makes the progress poll loop exit on its next check.
        playingVoiceMsgId.value = ""
        voicePlayProgress.value = 0f
        operationHint.value = "语音播放失败"
        // Error handled here, so the completion listener is not invoked
        return true
    }
}
