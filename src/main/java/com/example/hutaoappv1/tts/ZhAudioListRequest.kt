package com.example.hutaoappv1.tts

// 音频列表请求（按 article_id）
data class ZhAudioListRequest(
    val token: String,
    val merchant_id: Int,
    val site_id: Int,
    val article_id: Int
)
