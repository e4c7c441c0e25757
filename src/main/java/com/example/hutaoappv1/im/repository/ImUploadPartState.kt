/*
 * Pairs one part number with its upload URL; ImUploadAuthState keeps these in partUrls.
 */
package com.example.hutaoappv1.im.repository

internal data class ImUploadPartState(
    val partNumber: Int,
    val uploadUrl: String,
)
