package com.example.hutaoappv1.im.data.remote

/**
 * IM 群设置更新请求体。
 */
data class ImGroupSettingRequest(
    val token: String,
    val merchant_id: Int,
    val site_id: Int,
    val group_id: String,
    val join_type: Int? = null,
    val invite_permission: Int? = null
)
