/*
 * Carries one file's raw bytes together with its name, type and media metadata.
 */
package com.example.hutaoappv1.im.repository

/**
 * fileSize defaults to the byte array's length; width, height and duration stay null unless given.
 */
data class ImUploadAsset(
    val bytes: ByteArray,
    val fileName: String,
    val fileExt: String,
    val mimeType: String,
    val fileSize: Long = bytes.size.toLong(),
    val localPath: String = "",
    val thumbnailLocalPath: String = "",
    val width: Int? = null,
    val height: Int? = null,
    val durationSec: Int? = null,
)
