/*
 * Asks the repository to add a sticker by the message's file id, then writes a hint into
 * operationHint: fixed success text, or the exception's message with a fixed fallback.
 */
package com.example.hutaoappv1.ui.screens

import androidx.compose.runtime.MutableState

import com.example.hutaoappv1.im.repository.ImRepository

internal suspend fun addStickerFromMessage(repository: ImRepository, message: ChatMessage, operationHint: MutableState<String>) {
    val result = repository.addStickerByFileId(message.fileId)
    operationHint.value = result.fold(
        onSuccess = { "已收藏到表情包" },
        onFailure = { it.message ?: "收藏表情包失败" },
    )
}
