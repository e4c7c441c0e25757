package com.example.hutaoappv1.im.data.remote

/**
 * IM 群信息更新请求体。
 */
data class ImGroupUpdateRequest(
    val token: String,
    val merchant_id: Int,
    val site_id: Int,
    val group_id: String,
    val group_name: String? = null,
    val group_avatar_file_id: String? = null,
    val group_avatar: String? = null,
    val notice: String? = null
)
