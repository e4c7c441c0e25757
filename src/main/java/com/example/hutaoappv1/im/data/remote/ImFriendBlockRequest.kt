/*
 * Carries a token, merchant and site ids, a friend uid and a free-form action string.
 */
package com.example.hutaoappv1.im.data.remote

data class ImFriendBlockRequest(
    val token: String,
    val merchant_id: Int,
    val site_id: Int,
    val friend_uid: String,
    val action: String
)
