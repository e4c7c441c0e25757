/*
 * Carries a token, merchant and site ids, a group id and invite uids as one string.
 */
package com.example.hutaoappv1.im.data.remote

data class ImGroupInviteRequest(
    val token: String,
    val merchant_id: Int,
    val site_id: Int,
    val group_id: String,
    val invite_uids: String
)
