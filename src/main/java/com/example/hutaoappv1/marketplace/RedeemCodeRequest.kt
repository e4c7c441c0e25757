/*
 * Payload that submits one redeem code with a token, merchant and site.
 */
package com.example.hutaoappv1.marketplace

data class RedeemCodeRequest(
    val token: String,

    val merchant_id: Int,
    val site_id: Int,
    val redeem_code: String
)
