/*
 * Holds an uploaded file's id and URL; cover fields default to empty strings, so callers may omit
 * them.
 */
package com.example.hutaoappv1.ui.screens

data class BbsUploadResult(
    val fileId: String,
    val fileUrl: String,
    val coverFileId: String = "",
    val coverUrl: String = ""
)
