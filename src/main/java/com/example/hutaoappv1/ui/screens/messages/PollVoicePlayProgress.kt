/*
 * Every 100 ms, publishes a voice message's playback position as a fraction of its duration, until
 * another message becomes the playing one or the player stops.
 */
package com.example.hutaoappv1.ui.screens.messages

import android.media.MediaPlayer

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.delay

private suspend fun pollVoicePlayProgress(
    message: MessagesChatMessage,
    player: MediaPlayer,
    playingVoiceMsgId: MutableState<String>,
    voicePlayProgress: MutableState<Float>,
) {
    while (getPlayingVoiceMsgId(playingVoiceMsgId) == message.id && player.isPlaying) {
        setVoicePlayProgress(
            voicePlayProgress,
            if (player.duration > 0) player.currentPosition.toFloat() / player.duration else 0f,
        )
        delay(100)
    }
}
