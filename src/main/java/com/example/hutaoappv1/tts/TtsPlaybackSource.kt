package com.example.hutaoappv1.tts

/**
 * Internal, so the controller and its helper files can name these values.
 */
internal enum class TtsPlaybackSource {
    None,
    Realtime,
    ZhAudio
}
