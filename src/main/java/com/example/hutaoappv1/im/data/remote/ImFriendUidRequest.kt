/*
 * Carries a token, merchant and site ids, and one friend uid.
 */
package com.example.hutaoappv1.im.data.remote

data class ImFriendUidRequest(
    val token: String,
    val merchant_id: Int,
    val site_id: Int,
    val friend_uid: String
)
