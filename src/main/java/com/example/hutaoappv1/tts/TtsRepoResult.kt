/*
 * Generic repository outcome with a success flag, numeric code, message and optional data.
 */
package com.example.hutaoappv1.tts

data class TtsRepoResult<T>(
    val success: Boolean,
    val code: Int = 0,
    val message: String = "",
    val data: T? = null
)
