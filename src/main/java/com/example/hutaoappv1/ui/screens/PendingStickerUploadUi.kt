/*
 * Pairs a pending sticker upload's id with its preview URL.
 */
package com.example.hutaoappv1.ui.screens

internal data class PendingStickerUploadUi(
    val id: String,
    val previewUrl: String
)
