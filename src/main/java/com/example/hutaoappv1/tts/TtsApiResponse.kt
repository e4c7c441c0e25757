/*
 * Generic API reply holding a status code, a message and an optional payload.
 */
package com.example.hutaoappv1.tts

data class TtsApiResponse<T>(
    val code: Int = -1,
    val message: String = "",
    val data: T? = null,
)
