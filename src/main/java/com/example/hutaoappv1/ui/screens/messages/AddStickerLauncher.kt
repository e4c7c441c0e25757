/*
 * Used as a no-argument click callback, it launches the repository's sticker add for the message's
 * file id in the given scope and reports the outcome through the shared hint state.
 */
package com.example.hutaoappv1.ui.screens.messages

import androidx.compose.runtime.MutableState

import com.example.hutaoappv1.im.repository.ImRepository

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class AddStickerLauncher(
    private val coroutineScope: CoroutineScope,
    private val repository: ImRepository,
    private val message: MessagesChatMessage,
    private val operationHint: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        coroutineScope.launch {
            val result = repository.addStickerByFileId(message.fileId)
            // On failure the hint is the exception's message, or a fixed fallback text when that
            // message is null.
            setOperationHint(
                operationHint,
                result.fold(
                    onSuccess = { "已收藏到表情包" },
                    onFailure = { it.message ?: "收藏表情包失败" },
                ),
            )
        }
    }
}
