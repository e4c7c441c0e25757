/*
 * Beyond the credentials only client_max_msg_id is required; the other two ids default to 0.
 */
package com.example.hutaoappv1.im.data.remote

data class ImSyncRequest(
    val token: String,
    val merchant_id: Int,
    val site_id: Int,
    val client_max_msg_id: Long,
    val client_global_max_msg_id: Long = 0,
    val client_friend_apply_max_id: Long = 0
)
