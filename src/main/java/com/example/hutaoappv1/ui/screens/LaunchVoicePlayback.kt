/*
 * Resolves a playable path for a voice message on the IO dispatcher, then builds the player on the
 * main dispatcher. A blank result sets a failure hint and clears the playing id, so the message is
 * no longer shown as the active one.
 */
package com.example.hutaoappv1.ui.screens

import android.content.Context
import android.media.MediaPlayer

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun launchVoicePlayback(
    message: ChatMessage,
    context: Context,
    operationHint: MutableState<String>,
    playingVoiceMsgId: MutableState<String>,
    voicePlayerRef: MutableState<MediaPlayer?>,
    coroutineScope: CoroutineScope,
    voicePlayProgress: MutableState<Float>
) {
    val path0 = withContext(Dispatchers.IO) { resolveVoicePlayPathForPlayback(message, context) }
    if (path0.isBlank()) {
        operationHint.value = "语音文件不可用"
        playingVoiceMsgId.value = ""
        return
    }
    // The player is created and its listeners attached on Main, so the Compose state they write is
    // updated from the UI thread.
    withContext(Dispatchers.Main) {
        setUpVoicePlayer(context, path0, voicePlayerRef, coroutineScope, message, playingVoiceMsgId, voicePlayProgress, operationHint)
    }
}
