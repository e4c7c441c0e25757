/*
 * Names a session and the Long id of the last message read in it.
 */
package com.example.hutaoappv1.im.data.remote

data class ImReadRequest(
    val token: String,
    val merchant_id: Int,
    val site_id: Int,
    val session_id: String,
    val last_read_msg_id: Long
)
