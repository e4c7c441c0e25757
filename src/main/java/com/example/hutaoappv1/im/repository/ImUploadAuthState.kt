/*
 * Holds the upload details for one fileId, visible only inside its module.
 */
package com.example.hutaoappv1.im.repository

/**
 * partUrls lists per-part targets alongside partSize, next to the single uploadUrl.
 */
internal data class ImUploadAuthState(
    val fileId: String,
    val uploadMode: String,
    val uploadUrl: String,
    val contentType: String,
    val partUrls: List<ImUploadPartState>,
    val partSize: Int,
)
