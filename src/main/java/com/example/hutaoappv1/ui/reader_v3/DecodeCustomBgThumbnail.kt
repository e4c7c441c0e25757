/*
 * Builds a small thumbnail for a custom reading background, logging whether decoding worked and
 * turning any exception into null.
 */
package com.example.hutaoappv1.ui.reader_v3

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap

import java.io.File

import com.example.hutaoappv1.security.SecurityManager

// 解码自定义背景缩略图，失败时返回 null
fun decodeCustomBgThumbnail(file: File, bgItem: ReadingBgItem): ImageBitmap? {
    return try {
        // Passes 256 to the shared decoder, where the preview decoder passes 640.
        val bmp = ReadingBgManager.decodeBitmapFile(file, 256)
        SecurityManager.devLog("BgThumbnail decode bgId=${bgItem.bgId}: bmp=${bmp != null}, fileSize=${file.length()}")
        bmp?.asImageBitmap()
    } catch (e: Exception) {
        SecurityManager.devLog("BgThumbnail decode error bgId=${bgItem.bgId}: ${e.message}")
        null
    }
}
