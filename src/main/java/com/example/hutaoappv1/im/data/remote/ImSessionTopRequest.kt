/*
 * Same fields as the plain session request, plus an integer is_top value.
 */
package com.example.hutaoappv1.im.data.remote

data class ImSessionTopRequest(
    val token: String,
    val merchant_id: Int,
    val site_id: Int,
    val session_id: String,
    val is_top: Int
)
