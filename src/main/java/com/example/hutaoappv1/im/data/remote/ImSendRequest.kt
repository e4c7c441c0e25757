/*
 * Describes one outgoing message by its session, client_msg_id, type and content text.
 */
package com.example.hutaoappv1.im.data.remote

data class ImSendRequest(
    val token: String,
    val merchant_id: Int,
    val site_id: Int,
    val session_id: String,
    val client_msg_id: String,
    val msg_type: String,
    val content: String,
    val reply_to_msg_id: Long? = null,
    val at_uids: String? = null,
    val is_at_all: Int? = null
)
