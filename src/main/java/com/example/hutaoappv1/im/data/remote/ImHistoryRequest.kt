package com.example.hutaoappv1.im.data.remote

/**
 * IM 历史消息分页请求体。
 */
data class ImHistoryRequest(
    val token: String,
    val merchant_id: Int,
    val site_id: Int,
    val session_id: String,
    val before_seq: Long
)
