/*
 * Pairs a message type with its upload asset and an optional cover asset.
 */
package com.example.hutaoappv1.im.repository

data class ImPreparedMediaMessage(
    val msgType: String,
    val asset: ImUploadAsset,
    val coverAsset: ImUploadAsset? = null,
)
