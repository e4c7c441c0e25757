/*
 * Deletes a sticker through the repository by its fileId and writes the outcome to operationHint:
 * the failure's message, a fallback text when it has none, or a success text.
 */
package com.example.hutaoappv1.ui.screens

import androidx.compose.runtime.MutableState
import com.example.hutaoappv1.im.data.local.ImStickerEntity
import com.example.hutaoappv1.im.repository.ImRepository

private suspend fun removeStickerFromChat(
    repository: ImRepository,
    sticker: ImStickerEntity,
    operationHint: MutableState<String>
) {
    val result = repository.removeSticker(sticker.fileId)
    if (result.isFailure) {
        operationHint.value = result.exceptionOrNull()?.message ?: "删除表情包失败"
    } else {
        operationHint.value = "已删除表情包"
    }
}
