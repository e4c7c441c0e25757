/*
 * Carries a decrypted key-value payload and an error message, both null by default.
 */
package com.example.hutaoappv1.tts

data class TtsDecryptResult(
    val payload: Map<String, Any>? = null,
    val error: String? = null
)
