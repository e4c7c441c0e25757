/*
 * Carries a token, merchant and site ids, a friend uid and a remark name.
 */
package com.example.hutaoappv1.im.data.remote

data class ImFriendRemarkRequest(
    val token: String,
    val merchant_id: Int,
    val site_id: Int,
    val friend_uid: String,
    val remark_name: String
)
