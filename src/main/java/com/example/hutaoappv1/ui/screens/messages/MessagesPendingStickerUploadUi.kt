/*
 * Pairs a pending sticker upload's id with its preview URL.
 */
package com.example.hutaoappv1.ui.screens.messages

data class MessagesPendingStickerUploadUi(
    val id: String,
    val previewUrl: String
)
