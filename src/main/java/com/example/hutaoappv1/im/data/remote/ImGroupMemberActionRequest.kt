/*
 * Holds an action against target_uid in a group; action defaults to null.
 */
package com.example.hutaoappv1.im.data.remote

data class ImGroupMemberActionRequest(
    val token: String,
    val merchant_id: Int,
    val site_id: Int,
    val group_id: String,
    val target_uid: String,
    val action: String? = null,
)
