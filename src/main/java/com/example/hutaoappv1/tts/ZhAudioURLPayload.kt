package com.example.hutaoappv1.tts

// 播放地址载体
data class ZhAudioURLPayload(
    val tsID: Int,
    val audioURLs: List<String> = emptyList(),
    // 过期时间（可为空）
    val expiresAt: Long? = null,
    // 是否长期有效
    val isPermanent: Boolean = false
)
