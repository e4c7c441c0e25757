/*
 * Private file metadata record; width, height and duration stay null when absent.
 */
package com.example.hutaoappv1.ui.screens

private data class FileInfoPayload(
    val fileName: String = "",
    val fileSize: Long = 0,
    val width: Int? = null,
    val height: Int? = null,
    val duration: Int? = null,
)
