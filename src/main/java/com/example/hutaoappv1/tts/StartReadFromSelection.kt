/*
 * Fetches the TTS configuration, fills the voice list, repairs the selected voice and starts
 * realtime reading, or reports a failure message.
 */
package com.example.hutaoappv1.tts

import android.content.Context
import com.example.hutaoappv1.data.model.UserSession

internal suspend fun ReaderTtsController.loadInfoThenStartRead(context: Context) {
    val result = ReaderTtsRepository.getTtsInfo(UserSession.token.ifBlank { null })
    if (result.success && result.data != null) {
        infoPayload = result.data
        val permitted = result.data.voices.filter { it.hasPermission }
        // Falls back to all voices when none are permitted.
        val usable = permitted.ifEmpty { result.data.voices }
        voices.clear()
        voices.addAll(usable)
        // A blank or unlisted selection becomes the first voice, or blank on an empty list, and is
        // saved.
        if (selectedVoiceID.isBlank() || voices.none { it.voiceID == selectedVoiceID }) {
            selectedVoiceID = voices.firstOrNull()?.voiceID.orEmpty()
            persist(context)
        }
        startRealtime(context.applicationContext)
    } else {
        failWithMessage(result.message.ifBlank { "获取听书配置失败" })
    }
}
