package com.example.hutaoappv1.tts

import kotlinx.coroutines.delay

internal suspend fun ReaderTtsController.pollZhAudioProgress() {
    // Stops when the source changes or the player is released.
    while (playbackSource == TtsPlaybackSource.ZhAudio && audioPlayer != null) {
        refreshZhAudioProgress()
        delay(500)
    }
}
