/*
 * Launches a coroutine that asks the repository to set a chat's top flag to the opposite of its
 * captured isTop value, then writes a message to the operation hint.
 */
package com.example.hutaoappv1.ui.screens.messages

import androidx.compose.runtime.MutableState

import com.example.hutaoappv1.im.repository.ImRepository

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private class SetSessionTopAction(
    private val coroutineScope: CoroutineScope,
    private val repository: ImRepository,
    private val chat: ChatThread,
    private val operationHint: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        coroutineScope.launch {
            // With isTop true, the call sends false and success picks the first text; with isTop
            // false, it sends true and picks the second.
            val result = repository.setSessionTop(chat.id, !chat.isTop)
            val message = result.fold(
                onSuccess = {
                    if (chat.isTop) {
                        "\u5df2\u53d6\u6d88\u7f6e\u9876"
                    } else {
                        "\u5df2\u7f6e\u9876\u804a\u5929"
                    }
                },
                onFailure = { it.message ?: "\u7f6e\u9876\u8bbe\u7f6e\u5931\u8d25" },
            )
            setOperationHint(operationHint, message)
        }
    }
}
