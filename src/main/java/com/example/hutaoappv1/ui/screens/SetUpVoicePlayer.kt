/*
 * Creates a MediaPlayer for a resolved path and attaches prepared, completion and error listeners
 * that share the same Compose state, then starts asynchronous preparation. Playback begins only
 * once the prepared listener runs.
 */
package com.example.hutaoappv1.ui.screens

import android.content.Context
import android.media.MediaPlayer
import android.net.Uri

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope

internal fun setUpVoicePlayer(
    context: Context,
    path: String,
    voicePlayerRef: MutableState<MediaPlayer?>,
    scope: CoroutineScope,
    message: ChatMessage,
    playingVoiceMsgId: MutableState<String>,
    voicePlayProgress: MutableState<Float>,
    operationHint: MutableState<String>
) {
    val player = MediaPlayer()
    runCatching {
        player.setDataSource(context, Uri.parse(path))
        player.setOnPreparedListener(VoicePreparedListener(scope, message, playingVoiceMsgId, voicePlayProgress))
        player.setOnCompletionListener(VoiceCompletionListener(scope, voicePlayerRef, playingVoiceMsgId, voicePlayProgress))
        player.setOnErrorListener(VoiceErrorListener(playingVoiceMsgId, voicePlayProgress, operationHint))
        player.prepareAsync()
        // The ref is set only after prepareAsync returns without throwing, so a failed setup never
        // stores this player in it.
        voicePlayerRef.value = player
    }.onFailure {
        operationHint.value = "语音播放失败"
        playingVoiceMsgId.value = ""
        // Release is wrapped so that an error on a half-set-up player does not escape the failure
        // handler.
        runCatching { player.release() }
    }
}
