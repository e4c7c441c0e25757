package com.example.hutaoappv1.im.data.remote

/**
 * IM 群类接口请求基础结构。
 */
data class ImGroupRequest(
    val token: String,
    val merchant_id: Int,
    val site_id: Int,
    val group_id: String
)
