/*
 * Decodes a background file for the larger preview at 640, and wraps it for Compose.
 */
package com.example.hutaoappv1.ui.reader_v3

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap

import java.io.File

fun decodePreviewBitmap(file: File): ImageBitmap? {
    val bmp = ReadingBgManager.decodeBitmapFile(file, 640)
    return bmp?.asImageBitmap()
}
