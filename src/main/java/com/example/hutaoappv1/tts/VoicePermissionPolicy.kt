package com.example.hutaoappv1.tts

// 音频/试听权限模型。
// 默认 allVoicesAvailable=false。
data class VoicePermissionPolicy(
    val version: Int = 1,

    val allVoicesAvailable: Boolean = false,
    val loginRequiredForVoice: Boolean = false,
    val purchaseEnabled: Boolean = false,
    val trialEnabled: Boolean = false
)
