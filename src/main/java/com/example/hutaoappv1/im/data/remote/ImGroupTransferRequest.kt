package com.example.hutaoappv1.im.data.remote

/**
 * IM 群转让请求体。
 */
data class ImGroupTransferRequest(
    val token: String,
    val merchant_id: Int,
    val site_id: Int,
    val group_id: String,
    val target_uid: String
)
