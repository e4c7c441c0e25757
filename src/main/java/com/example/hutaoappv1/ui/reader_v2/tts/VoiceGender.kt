/*
 * Enumerates the three gender categories a voice can be tagged with.
 */
package com.example.hutaoappv1.ui.reader_v2.tts

enum class VoiceGender {
    MALE,
    FEMALE,
    OTHER
}
