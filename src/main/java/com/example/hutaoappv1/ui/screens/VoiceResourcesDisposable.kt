/*
 * Releases the voice recorder, temp file and player when the enclosing DisposableEffect leaves
 * composition.
 */
package com.example.hutaoappv1.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import java.io.File

/**
 * 语音录制/播放 DisposableEffect 资源清理。
 */
class VoiceResourcesDisposable(
    private val scope: androidx.compose.runtime.DisposableEffectScope,
    private val voiceTempFileRef: MutableState<File?>,
    private val mediaRecorderRef: MutableState<android.media.MediaRecorder?>,
    private val voicePlayerRef: MutableState<android.media.MediaPlayer?>,
) : DisposableEffectResult {
    /**
     * The order is recorder, then temp file, then player. Each release runs inside runCatching, so
     * an exception from one does not skip the later steps. A release that throws leaves its ref
     * non-null.
     */
    override fun dispose() {
        runCatching {
            mediaRecorderRef.value?.release()
            mediaRecorderRef.value = null
        }
        voiceTempFileRef.value?.delete()
        runCatching {
            voicePlayerRef.value?.release()
            voicePlayerRef.value = null
        }
    }
}
