/*
 * Recalls one message on the server when invoked. It calls the repository in the supplied
 * coroutine scope and shows the outcome through the shared operation hint.
 */
package com.example.hutaoappv1.ui.screens

import androidx.compose.runtime.MutableState
import com.example.hutaoappv1.im.repository.ImRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class RecallMessageAction(
    private val message: ChatMessage,
    private val coroutineScope: CoroutineScope,
    private val repository: ImRepository,
    private val chatId: String,
    private val operationHint: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        // Without a server id, the call returns before any request is made.
        val serverMsgId = message.serverMsgId ?: return
        coroutineScope.launch {
            val result = repository.recallMessage(chatId, serverMsgId)
            // On failure, the exception's message is shown, with a generic text when it has none.
            val text = if (result.isSuccess) "消息已撤回" else result.exceptionOrNull()?.message ?: "撤回失败"
            setOperationHint(operationHint, text)
        }
    }
}
