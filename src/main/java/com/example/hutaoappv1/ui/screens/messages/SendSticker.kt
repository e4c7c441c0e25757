/*
 * Sends a sticker into a chat and writes a hint only when sending fails.
 */
package com.example.hutaoappv1.ui.screens.messages

import androidx.compose.runtime.MutableState

import com.example.hutaoappv1.im.data.local.ImStickerEntity
import com.example.hutaoappv1.im.repository.ImRepository

/** 发送一个本地表情包。 */
internal suspend fun sendSticker(
    repository: ImRepository,
    chatId: String,
    sticker: ImStickerEntity,
    operationHint: MutableState<String>,
) {
    // On success the hint is left unchanged, so an earlier hint stays visible.
    repository.sendStickerMessage(chatId, sticker)
        .onFailure { error ->
            operationHint.value = error.message ?: "表情发送失败"
        }
}
