/*
 * Identifies one message to recall, by its Long msg_id, within a merchant and site.
 */
package com.example.hutaoappv1.im.data.remote

data class ImRecallRequest(
    val token: String,
    val merchant_id: Int,
    val site_id: Int,
    val msg_id: Long
)
