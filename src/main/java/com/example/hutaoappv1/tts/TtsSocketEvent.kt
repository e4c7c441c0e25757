/*
 * Defines the events a socket connection can report: connection phases, control payloads as maps,
 * raw audio bytes, closure with code and reason, and failure.
 */
package com.example.hutaoappv1.tts

/**
 * Because the interface is sealed, a when over these events can be exhaustive without an else
 * branch.
 */
internal sealed interface TtsSocketEvent {
    data object Opened : TtsSocketEvent
    data object Handshaking : TtsSocketEvent
    data object Authing : TtsSocketEvent
    data object Authenticated : TtsSocketEvent
    data class Control(val payload: Map<String, Any?>) : TtsSocketEvent
    data class Audio(val bytes: ByteArray) : TtsSocketEvent
    data class Closed(val code: Int, val reason: String) : TtsSocketEvent
    data class Failure(val message: String) : TtsSocketEvent
}
