/*
 * Data class holding token, merchant and site ids, session_id and an integer notify_level.
 */
package com.example.hutaoappv1.im.data.remote

data class ImSessionNotifyRequest(
    val token: String,
    val merchant_id: Int,
    val site_id: Int,
    val session_id: String,
    val notify_level: Int
)
