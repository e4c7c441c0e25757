/*
 * Forwards chat messages to another session when invoked, in one of two modes chosen by the state
 * read through messageChatScreenLambda78. One mode merge-forwards all selected messages, and the
 * other forwards the single message held in forwardingMessage. Both paths run in the given
 * coroutine scope and put an outcome text into operationHint. Both then reset the dialog,
 * forwarding and merge-mode state.
 */
package com.example.hutaoappv1.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

import com.example.hutaoappv1.im.data.local.ImSessionEntity
import com.example.hutaoappv1.im.repository.ImRepository

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class ForwardSelectedMessagesAction(
    private val coroutineScope: CoroutineScope,
    private val repository: ImRepository,
    private val chatId: String,
    private val selectedMessages: List<ChatMessage>,
    private val selectedMessageIds: SnapshotStateList<String>,
    private val session: ImSessionEntity,
    private val target: ChatThread,
    private val mergeForwardMode: MutableState<Boolean>,
    private val operationHint: MutableState<String?>,
    private val selectionMode: MutableState<Boolean>,
    private val forwardingMessage: MutableState<ChatMessage?>,
    private val showForwardTargetDialog: MutableState<Boolean>
) : () -> Unit {
    /**
     * Returns at once; the repository calls happen later inside the launched coroutine.
     */
    override fun invoke() {
        coroutineScope.launch {
            if (messageChatScreenLambda78(mergeForwardMode)) {
                // Messages without a serverMsgId are dropped, so three selected messages with one
                // lacking an id yield two ids.
                val selectedServerIds = selectedMessages.mapNotNull { it.serverMsgId }
                val mergeResult = repository.createMergeForward(chatId, selectedServerIds)
                // The merge record is created in the source chat first, and only its mergeId is
                // sent to the target session; the send result picks the hint text.
                mergeResult.onSuccess { createResult ->
                    val sendResult = repository.sendMergeForwardMessage(
                        targetSessionId = session.sessionId,
                        mergeId = createResult.mergeId
                    )
                    messageChatScreenLambda48(operationHint, sendResult.fold(
                        onSuccess = { "已合并转发到 ${target.title}" },
                        onFailure = { it.message ?: "转发失败" }
                    ))
                }
                // A failed creation skips the send entirely and shows the creation error instead.
                mergeResult.onFailure { error ->
                    messageChatScreenLambda48(operationHint, error.message ?: "合并转发失败")
                }
                // Only the merge path leaves selection mode and clears the selected ids; the
                // single-message path keeps them.
                messageChatScreenLambda69(selectionMode, false)
                selectedMessageIds.clear()
                messageChatScreenLambda76(showForwardTargetDialog, false)
                messageChatScreenLambda73(forwardingMessage, null)
                messageChatScreenLambda79(mergeForwardMode, false)
                return@launch
            }
            val message = messageChatScreenLambda72(forwardingMessage)
            // With no message to forward, the dialog, forwarding and merge-mode state are still
            // reset before exiting.
            if (message == null) {
                messageChatScreenLambda48(operationHint, "转发消息不存在")
                messageChatScreenLambda76(showForwardTargetDialog, false)
                messageChatScreenLambda73(forwardingMessage, null)
                messageChatScreenLambda79(mergeForwardMode, false)
                return@launch
            }
            // The content is a snapshot built from the message, sent with the original sender
            // name, content type and creation time.
            val result = repository.sendForwardMessage(
                targetSessionId = session.sessionId,
                senderName = message.senderName,
                contentType = message.contentType,
                content = buildForwardSnapshotContent(message),
                sourceSentAt = message.createTime
            )
            messageChatScreenLambda48(operationHint, if (result.isSuccess) {
                "已转发到 ${target.title}"
            } else {
                result.exceptionOrNull()?.message ?: "转发失败"
            })
            // Runs after both success and failure of the single forward.
            messageChatScreenLambda76(showForwardTargetDialog, false)
            messageChatScreenLambda73(forwardingMessage, null)
            messageChatScreenLambda79(mergeForwardMode, false)
        }
    }
}
