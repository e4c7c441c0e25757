/*
 * Tears down a chat screen's session and voice state when its disposable effect ends: it clears
 * the repository's active session, releases the recorder and player, and deletes the temporary
 * recording file.
 */
package com.example.hutaoappv1.ui.screens.messages

import android.media.MediaPlayer
import android.media.MediaRecorder
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import com.example.hutaoappv1.im.repository.ImRepository
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class VoiceRecordingDisposer(
    private val repository: ImRepository,
    private val coroutineScope: CoroutineScope,
    private val disposableScope: DisposableEffectScope,
    private val voiceTempFile: MutableState<File?>,
    private val chatId: String,
    private val mediaRecorder: MutableState<MediaRecorder?>,
    private val voicePlayer: MutableState<MediaPlayer?>,
) : DisposableEffectResult {
    override fun dispose() {
        repository.setActiveSession(null)
        // The suspending clear is launched on coroutineScope because dispose cannot suspend.
        coroutineScope.launch {
            repository.clearActiveSession(chatId)
        }
        // Release errors are swallowed so cleanup continues, and the state is set to null only if
        // release does not throw.
        runCatching {
            mediaRecorder.value?.release()
            mediaRecorder.value = null
        }
        voiceTempFile.value?.delete()
        runCatching {
            voicePlayer.value?.release()
            voicePlayer.value = null
        }
    }
}
