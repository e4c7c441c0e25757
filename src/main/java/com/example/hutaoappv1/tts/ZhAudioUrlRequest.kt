package com.example.hutaoappv1.tts

// 播放地址请求（按 ts_id）
data class ZhAudioUrlRequest(
    val token: String,
    val merchant_id: Int,
    val site_id: Int,
    val ts_id: Int
)
