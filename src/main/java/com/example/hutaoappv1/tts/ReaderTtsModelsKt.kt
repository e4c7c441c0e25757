@file:JvmName("ReaderTtsModelsKt")

package com.example.hutaoappv1.tts

import com.google.gson.JsonElement

/**
 * Returns true when TTS is actively playing or in a transitional state
 * (connecting, handshaking, authing, streaming, paused, finished).
 */
fun TtsStatus.isActive(): Boolean =
    this is TtsStatus.Connecting
        || this is TtsStatus.Handshaking
        || this is TtsStatus.Authing
        || this is TtsStatus.Streaming
        || this is TtsStatus.Paused
        || this is TtsStatus.Finished

/**
 * Controllable states are exactly the active ones, Paused and Finished included.
 */
fun TtsStatus.isControllable(): Boolean = isActive()

/**
 * Null, JSON null, and elements whose string read throws all yield null.
 */
fun JsonElement?.asStringOrNull(): String? =
    try {
        if (this == null || isJsonNull) {
            null
        } else {
            asString
        }
    } catch (e: Exception) {
        null
    }
