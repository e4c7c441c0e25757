/*
 * Deletes a sticker by its file id and reports the outcome through the hint state.
 */
package com.example.hutaoappv1.ui.screens.messages

import androidx.compose.runtime.MutableState

import com.example.hutaoappv1.im.data.local.ImStickerEntity
import com.example.hutaoappv1.im.repository.ImRepository

/** 移除一个本地表情包。 */
internal suspend fun removeSticker(
    repository: ImRepository,
    sticker: ImStickerEntity,
    operationHint: MutableState<String>,
) {
    // On failure, the error's message is shown, or a fixed text when the message is null.
    repository.removeSticker(sticker.fileId)
        .onSuccess { operationHint.value = "已删除表情包" }
        .onFailure { error -> operationHint.value = error.message ?: "删除表情包失败" }
}
