/*
 * Data class pairing token, merchant and site ids with a string target_uid.
 */
package com.example.hutaoappv1.im.data.remote

data class ImUserProfileRequest(
    val token: String,
    val merchant_id: Int,
    val site_id: Int,
    val target_uid: String
)
