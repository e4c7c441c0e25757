/*
 * Lists the states a speech session can report, from idle through connecting and streaming to
 * ending, or failing with a message.
 */
package com.example.hutaoappv1.tts

/**
 * Not sealed, so a when over these states needs an else branch.
 */
interface TtsStatus {
    data object Idle : TtsStatus
    data object LoadingInfo : TtsStatus
    data object Connecting : TtsStatus
    data object Handshaking : TtsStatus
    data object Authing : TtsStatus
    data object Streaming : TtsStatus
    data object Paused : TtsStatus
    data object PlaybackCompleted : TtsStatus
    data object Finished : TtsStatus
    data object Closed : TtsStatus
    data class Failed(val message: String) : TtsStatus
}
