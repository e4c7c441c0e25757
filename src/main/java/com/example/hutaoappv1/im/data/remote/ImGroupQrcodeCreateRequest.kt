/*
 * Requests a QR code for group_id; max_uses defaults to 0.
 */
package com.example.hutaoappv1.im.data.remote

data class ImGroupQrcodeCreateRequest(
    val token: String,
    val merchant_id: Int,
    val site_id: Int,
    val group_id: String,
    val max_uses: Int = 0,
)
