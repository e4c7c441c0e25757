/*
 * Carries a token, merchant and site ids, a ticket hash and an action string.
 */
package com.example.hutaoappv1.im.data.remote

data class ImGroupInviteHandleRequest(
    val token: String,
    val merchant_id: Int,
    val site_id: Int,
    val ticket_hash: String,
    val action: String
)
