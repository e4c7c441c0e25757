/*
 * Carries a token, merchant and site ids and a file id, and cover_file_id stays null unless given.
 */
package com.example.hutaoappv1.im.data.remote

data class ImFileUploadConfirmRequest(
    val token: String,
    val merchant_id: Int,
    val site_id: Int,
    val file_id: String,
    val cover_file_id: String? = null
)
