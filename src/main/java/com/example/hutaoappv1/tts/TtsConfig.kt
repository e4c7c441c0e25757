package com.example.hutaoappv1.tts

/**
 * Holds endpoint settings, with authentication required by default, a 5-second connect timeout and
 * a 60-second timeout.
 */
data class TtsConfig(
    val endpointURL: String = "",
    val method: String = "",
    val protocol: String = "",
    val mode: String = "",
    val platform: String = "",
    val authRequired: Boolean = true,
    val connectTimeoutSec: Int = 5,
    val timeoutSec: Int = 60,
)
