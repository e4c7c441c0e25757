/*
 * Carries a token, merchant and site ids and a target uid, while apply_msg and source fall back to
 * fixed defaults.
 */
package com.example.hutaoappv1.im.data.remote

data class ImFriendApplyRequest(
    val token: String,
    val merchant_id: Int,
    val site_id: Int,
    val to_uid: String,
    val apply_msg: String = "请求添加你为好友",
    val source: String = "search"
)
