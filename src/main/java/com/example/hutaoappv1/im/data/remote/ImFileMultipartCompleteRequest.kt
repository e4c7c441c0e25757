/*
 * Body for fileMultipartComplete, holding a file_id, its list of parts and an optional
 * cover_file_id.
 */
package com.example.hutaoappv1.im.data.remote

data class ImFileMultipartCompleteRequest(
    val token: String,
    val merchant_id: Int,
    val site_id: Int,
    val file_id: String,
    val parts: List<ImMultipartPartRequest>,
    val cover_file_id: String? = null
)
