/*
 * Loads the voice configuration into infoPayload and voices, keeping a valid selected voice and
 * persisting any change.
 */
package com.example.hutaoappv1.tts

import android.content.Context

internal suspend fun ReaderTtsController.fetchInfo(token: String, context: Context) {
    // When playback is active or completed, status is left unchanged and failures go unreported.
    val shouldSurfaceExpiredToken = status.isActive() || status is TtsStatus.PlaybackCompleted
    if (!shouldSurfaceExpiredToken) status = TtsStatus.LoadingInfo
    val result = ReaderTtsRepository.getTtsInfo(token.takeIf { it.isNotBlank() })
    if (result.success && result.data != null) {
        infoPayload = result.data
        val permitted = result.data.voices.filter { it.hasPermission }
        voices.clear()
        // Falls back to every voice when none is permitted.
        voices.addAll(permitted.ifEmpty { result.data.voices })
        if (
            selectedVoiceID.isBlank() ||
            voices.none { it.voiceID == selectedVoiceID }
        ) {
            // An empty voice list gives a blank ID.
            selectedVoiceID = voices.firstOrNull()?.voiceID.orEmpty()
            persist(context)
        }
        if (!shouldSurfaceExpiredToken) status = TtsStatus.Idle
    } else if (!shouldSurfaceExpiredToken) {
        failWithMessage(result.message.ifBlank { "获取听书配置失败" })
    }
}
