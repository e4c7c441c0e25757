/*
 * Private enum with three voice gender categories, including a catch-all OTHER.
 */
package com.example.hutaoappv1.ui.reader_v3.tts

private enum class VoiceGender {
    MALE,
    FEMALE,
    OTHER
}
