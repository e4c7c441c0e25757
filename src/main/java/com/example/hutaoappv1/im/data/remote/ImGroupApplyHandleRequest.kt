/*
 * Carries a token, merchant and site ids, an apply id and an action string.
 */
package com.example.hutaoappv1.im.data.remote

data class ImGroupApplyHandleRequest(
    val token: String,
    val merchant_id: Int,
    val site_id: Int,
    val apply_id: Long,
    val action: String
)
