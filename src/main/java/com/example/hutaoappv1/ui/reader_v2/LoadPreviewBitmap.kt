/*
 * Decodes a background file with a larger cap of 640 for previews, and returns null when decoding
 * yields nothing.
 */
package com.example.hutaoappv1.ui.reader_v2

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap

import java.io.File

suspend fun loadPreviewBitmap(file: File): ImageBitmap? {
    val bmp = ReadingBgManager.decodeBitmapFile(file, maxDimension = 640)
    return bmp?.asImageBitmap()
}
