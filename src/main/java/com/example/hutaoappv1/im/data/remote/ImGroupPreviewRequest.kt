/*
 * Group preview request; group_id and qrcode_hash both default to null.
 */
package com.example.hutaoappv1.im.data.remote

data class ImGroupPreviewRequest(
    val token: String,
    val merchant_id: Int,
    val site_id: Int,
    val group_id: String? = null,
    val qrcode_hash: String? = null,
)
