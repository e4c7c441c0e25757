/*
 * Sets group_nickname within group_id; no field has a default value.
 */
package com.example.hutaoappv1.im.data.remote

data class ImGroupNicknameRequest(
    val token: String,
    val merchant_id: Int,
    val site_id: Int,
    val group_id: String,
    val group_nickname: String,
)
