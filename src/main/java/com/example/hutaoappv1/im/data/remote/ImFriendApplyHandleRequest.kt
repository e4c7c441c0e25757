/*
 * Carries a token, merchant and site ids, a numeric apply_id and a free-form action string.
 */
package com.example.hutaoappv1.im.data.remote

data class ImFriendApplyHandleRequest(
    val token: String,
    val merchant_id: Int,
    val site_id: Int,
    val apply_id: Long,
    val action: String
)
