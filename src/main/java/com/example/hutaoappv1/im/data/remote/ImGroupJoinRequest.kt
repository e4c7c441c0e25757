/*
 * Holds a group join request; source, reason and QR hash default to null.
 */
package com.example.hutaoappv1.im.data.remote

data class ImGroupJoinRequest(
    val token: String,
    val merchant_id: Int,
    val site_id: Int,
    val group_id: String,
    val join_source: String? = null,
    val apply_reason: String? = null,
    val qrcode_hash: String? = null,
)
