/*
 * Bundles TTS configuration with an optional voice policy and voices; cacheTTLSec defaults to 300.
 */
package com.example.hutaoappv1.tts

data class TtsInfoPayload(
    val tts: TtsConfig,
    val voicePermissionPolicy: VoicePermissionPolicy? = null,
    val voices: List<TtsVoice> = emptyList(),
    val total: Int = 0,
    val cacheTTLSec: Int = 300,
    val serverTime: Long = 0L
)
