/*
 * Decodes a stored custom background file into a Compose image for a thumbnail, and logs each
 * attempt and its result.
 */
package com.example.hutaoappv1.ui.reader_v2

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap

import java.io.File

import com.example.hutaoappv1.security.SecurityManager

suspend fun decodeCustomBgThumbnail(file: File, bgItem: ReadingBgItem): ImageBitmap? {
    return try {
        val thumbBmp = ReadingBgManager.decodeBitmapFile(file, maxDimension = 256)
        SecurityManager.devLog("BgThumbnail decode bgId=${bgItem.bgId}: bmp=${thumbBmp != null}, fileSize=${file.length()}")
        thumbBmp?.asImageBitmap()
    } catch (e: Exception) {
        SecurityManager.devLog("BgThumbnail decode error bgId=${bgItem.bgId}: ${e.message}")
        // Callers get null both when an error is thrown and when decoding returns nothing.
        null
    }
}
