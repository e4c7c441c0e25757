/*
 * Sends a sticker message to chatId through the repository. operationHint is set only on failure,
 * to the error's message or a fallback text, so a success leaves the hint unchanged.
 */
package com.example.hutaoappv1.ui.screens

import androidx.compose.runtime.MutableState
import com.example.hutaoappv1.im.data.local.ImStickerEntity
import com.example.hutaoappv1.im.repository.ImRepository

private suspend fun sendStickerFromChat(
    repository: ImRepository,
    chatId: String,
    sticker: ImStickerEntity,
    operationHint: MutableState<String>
) {
    val result = repository.sendStickerMessage(chatId, sticker)
    if (result.isFailure) {
        operationHint.value = result.exceptionOrNull()?.message ?: "表情发送失败"
    }
}
