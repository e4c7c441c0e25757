/*
 * Immutable value of token, merchant id, site id and session id, compared by field value.
 */
package com.example.hutaoappv1.im.data.remote

data class ImSessionRequest(
    val token: String,
    val merchant_id: Int,
    val site_id: Int,
    val session_id: String
)
