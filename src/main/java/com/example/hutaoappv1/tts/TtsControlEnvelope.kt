/*
 * Holds one versioned control frame, with its payload carried as ciphertext plus nonce.
 */
package com.example.hutaoappv1.tts

/**
 * Only version, frame type and algorithm have defaults; every other field must be supplied.
 */
data class TtsControlEnvelope(
    val v: Int = 1,
    val frame: String = "ctrl",
    val session_id: String,
    val req_id: String,
    val seq: Long,
    val ts: Long,
    val alg: String = "A256GCM",
    val nonce: String,
    val ct: String,
)
