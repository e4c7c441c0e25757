package com.example.hutaoappv1.im.data.remote

/**
 * IM 群二维码撤销请求体。
 */
data class ImGroupQrcodeRevokeRequest(
    val token: String,
    val merchant_id: Int,
    val site_id: Int,
    val code_hash: String
)
