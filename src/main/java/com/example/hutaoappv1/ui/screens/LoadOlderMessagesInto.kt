/*
 * Asks the repository for an older page of chat history and, when it reports nothing loaded, marks
 * history exhausted and shows a hint.
 */
package com.example.hutaoappv1.ui.screens

import androidx.compose.runtime.MutableState
import com.example.hutaoappv1.im.repository.ImRepository

private suspend fun loadOlderMessagesInto(
    repository: ImRepository,
    chatId: String,
    olderMessagesExhausted: MutableState<Boolean>,
    operationHint: MutableState<String>,
) {
    val loaded = repository.loadOlderMessages(chatId)
    if (!loaded) {
        olderMessagesExhausted.value = true
        operationHint.value = "没有更早消息了"
    }
}
