/*
 * Carries a token, merchant and site ids and a group name; member_uids is null unless given.
 */
package com.example.hutaoappv1.im.data.remote

data class ImGroupCreateRequest(
    val token: String,
    val merchant_id: Int,
    val site_id: Int,
    val group_name: String,
    val member_uids: String? = null
)
