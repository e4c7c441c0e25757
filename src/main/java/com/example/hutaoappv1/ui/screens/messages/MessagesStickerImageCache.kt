/*
 * Caches a sticker's image by passing its fileId and fileUrl to cacheMessagesImageFromUrl and
 * returning that call's nullable File.
 */
package com.example.hutaoappv1.ui.screens.messages

import android.content.Context
import com.example.hutaoappv1.im.data.local.ImStickerEntity
import java.io.File

internal suspend fun cacheStickerImage(context: Context, sticker: ImStickerEntity): File? = cacheMessagesImageFromUrl(
    context,
    sticker.fileId,
    sticker.fileUrl,
)
