package com.example.hutaoappv1.ui.screens

import android.content.Context

import com.example.hutaoappv1.im.data.local.ImStickerEntity

import java.io.File
import com.example.hutaoappv1.ui.screens.messages.cacheMessagesImageFromUrl

// 复用通用图片缓存方法，缓存表情贴纸
private suspend fun cacheSticker(context: Context, sticker: ImStickerEntity): File? = cacheMessagesImageFromUrl(context, sticker.fileId, sticker.fileUrl)
