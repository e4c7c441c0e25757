/*
 * Describes one selectable voice with its display details, sample link, ranking values, and
 * purchase, trial and permission state. Every field except the ID and name has a default.
 */
package com.example.hutaoappv1.tts

data class TtsVoice(
    val voiceID: String,
    val voiceName: String,
    val voiceDesc: String = "",
    val language: String = "",
    val gender: String = "",
    val sampleURL: String = "",
    val hotScore: Int = 0,
    val sortOrder: Int = 0,
    val needPurchase: Boolean = false,
    val pricePoints: Int = 0,
    val trialDurationSec: Int = 0,
    val trialText: String = "",
    val minLevel: Int = 0,
    val hasPermission: Boolean = true,
    val permissionType: String = "",
    val permissionMessage: String = "",
    val canTrial: Boolean = false,
)
