/*
 * Body for createMerge, where msg_ids is one string and title defaults to null.
 */
package com.example.hutaoappv1.im.data.remote

data class ImCreateMergeRequest(
    val token: String,
    val merchant_id: Int,
    val site_id: Int,
    val session_id: String,
    val msg_ids: String,
    val title: String? = null
)
