/*
 * Data class pairing token, merchant and site ids with a string file_id.
 */
package com.example.hutaoappv1.im.data.remote

data class ImStickerFileRequest(
    val token: String,
    val merchant_id: Int,
    val site_id: Int,
    val file_id: String
)
