package com.example.hutaoappv1.tts

/**
 * Private to this file, so only code in this file can name these values.
 */
private enum class TtsPlaybackSource {
    None,
    Realtime,
    ZhAudio
}
