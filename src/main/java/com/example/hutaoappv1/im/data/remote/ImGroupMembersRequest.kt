/*
 * Requests a member page; defaults are page 1 with page_size 50.
 */
package com.example.hutaoappv1.im.data.remote

data class ImGroupMembersRequest(
    val token: String,
    val merchant_id: Int,
    val site_id: Int,
    val group_id: String,
    val page: Int = 1,
    val page_size: Int = 50,
)
