/*
 * Names the three purposes a TTS request can carry.
 */
package com.example.hutaoappv1.tts

enum class TtsRequestPurpose {
    ArticleSegment,
    AutoNextAnnouncement,
    ZhAudioURL
}
