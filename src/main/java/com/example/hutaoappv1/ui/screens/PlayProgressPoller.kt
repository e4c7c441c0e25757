/*
 * Tracks how far a voice message has played, for as long as it is the playing message and its
 * player is running.
 */
package com.example.hutaoappv1.ui.screens

import android.media.MediaPlayer

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.delay

internal suspend fun pollPlayProgress(
    message: ChatMessage,
    player: MediaPlayer,
    playingVoiceMsgId: MutableState<String>,
    voicePlayProgress: MutableState<Float>
) {
    while (playingVoiceMsgId.value == message.id && player.isPlaying) {
        // Position is a fraction of duration: 1500 ms of 6000 ms gives 0.25, and a duration of
        // zero or less gives 0.
        val p = if (player.duration > 0) player.currentPosition.toFloat() / player.duration else 0f
        voicePlayProgress.value = p
        delay(100)
    }
}
