/*
 * Describes a downloadable reader font whose file name defaults to its id plus ".ttf".
 */
package com.example.hutaoappv1.ui.reader_v2

data class FontItem(
    val id: String,
    val name: String,
    val downloadUrl: String,
    val sortOrder: Int = 0,
    val fileName: String = "$id.ttf",
    val fileSize: Long = 0,
    val previewBase64: String? = null
)
