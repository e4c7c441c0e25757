/*
 * Decodes a stored background file into a Compose ImageBitmap for a thumbnail, logging the outcome
 * for each bgId.
 */
package com.example.hutaoappv1.ui.reader

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap

import java.io.File

import com.example.hutaoappv1.security.SecurityManager

class CustomBgThumbnailDecoder(
    private val file: File, private val bgItem: ReadingBgItem
) {
    suspend operator fun invoke(): ImageBitmap? {
        return try {
            val bmp = ReadingBgManager.decodeBitmapFile(file, 256)
            SecurityManager.devLog("BgThumbnail decode bgId=${bgItem.bgId}: bmp=${bmp != null}, fileSize=${file.length()}")
            // A decode that yields no bitmap passes through as null instead of throwing.
            bmp?.asImageBitmap()
        } catch (e: Exception) {
            // Any exception is logged and turned into null, so callers get either a bitmap or
            // null.
            SecurityManager.devLog("BgThumbnail decode error bgId=${bgItem.bgId}: ${e.message}")
            null
        }
    }
}
