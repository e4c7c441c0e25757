/*
 * Module-internal upload settings: file id, mode, URL, content type, part size and part URLs.
 */
package com.example.hutaoappv1.ui.screens

internal data class BbsUploadAuthState(
    val fileId: String,
    val uploadMode: String,
    val uploadUrl: String,
    val contentType: String,
    val partUrls: List<BbsUploadPartState>,
    val partSize: Int
)
