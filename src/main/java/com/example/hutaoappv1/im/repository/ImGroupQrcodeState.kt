/*
 * Bundles a group QR code's hash, expiry text, use limit and content.
 */
package com.example.hutaoappv1.im.repository

data class ImGroupQrcodeState(
    val codeHash: String,
    val expireTimeText: String,
    val maxUses: Int,
    val qrcodeContent: String
)
