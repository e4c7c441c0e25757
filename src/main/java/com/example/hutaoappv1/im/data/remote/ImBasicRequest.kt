/*
 * Token, merchant_id and site_id body, sent by IM calls that need nothing else.
 */
package com.example.hutaoappv1.im.data.remote

data class ImBasicRequest(
    val token: String,
    val merchant_id: Int,
    val site_id: Int
)
