/*
 * Pairs a session identifier with two separate key byte arrays.
 */
package com.example.hutaoappv1.tts

internal data class TtsSessionKeys(
    val sessionId: String,
    val c2sKey: ByteArray,
    val s2cKey: ByteArray,
)
