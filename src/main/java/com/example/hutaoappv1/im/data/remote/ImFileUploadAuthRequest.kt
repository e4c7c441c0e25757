/*
 * Holds a caller token, merchant and site ids, and a file's type, extension and byte size, while
 * the mime, name, dimension, duration and cover fields default to null.
 */
package com.example.hutaoappv1.im.data.remote

data class ImFileUploadAuthRequest(
    val token: String,
    val merchant_id: Int,
    val site_id: Int,
    val file_type: String,
    val file_ext: String,
    val file_size: Long,
    val mime_type: String? = null,
    val file_name: String? = null,
    val width: Int? = null,
    val height: Int? = null,
    val duration: Int? = null,
    val is_cover: Int? = null
)
