/*
 * Module-internal pairing of partNumber with uploadUrl, collected in BbsUploadAuthState.partUrls.
 */
package com.example.hutaoappv1.ui.screens

internal data class BbsUploadPartState(
    val partNumber: Int,
    val uploadUrl: String
)
