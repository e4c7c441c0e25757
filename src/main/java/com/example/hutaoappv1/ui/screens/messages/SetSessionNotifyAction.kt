/*
 * Launches a coroutine on the given scope that sets a chat's notify level through the repository,
 * then writes a success or failure message to the operation hint.
 */
package com.example.hutaoappv1.ui.screens.messages

import androidx.compose.runtime.MutableState

import com.example.hutaoappv1.im.repository.ImRepository

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private class SetSessionNotifyAction(
    private val coroutineScope: CoroutineScope,
    private val repository: ImRepository,
    private val chat: ChatThread,
    private val operationHint: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        coroutineScope.launch {
            val result = repository.setSessionNotifyLevel(
                chat.id,
                if (chat.isMuted) 2 else 0,
            )
            // The success text is picked from the same captured flag, not from the result value; a
            // failure with no message falls back to a fixed text.
            val message = result.fold(
                onSuccess = {
                    if (chat.isMuted) {
                        "\u5df2\u5173\u95ed\u514d\u6253\u6270"
                    } else {
                        "\u5df2\u5f00\u542f\u514d\u6253\u6270"
                    }
                },
                onFailure = { it.message ?: "\u514d\u6253\u6270\u8bbe\u7f6e\u5931\u8d25" },
            )
            setOperationHint(operationHint, message)
        }
    }
}
