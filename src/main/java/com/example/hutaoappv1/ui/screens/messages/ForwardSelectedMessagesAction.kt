/*
 * Wraps forwardSelectedMessages in a no-argument function object, so it can be passed wherever a
 * () -> Unit callback is expected. The constructor captures the scope, the repository, the target
 * and all the states that forwardSelectedMessages reads and writes. Each invoke launches a new
 * coroutine on that scope and returns at once. The outcome shows only through the shared states.
 */
package com.example.hutaoappv1.ui.screens.messages

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateList

import com.example.hutaoappv1.im.data.local.ImSessionEntity
import com.example.hutaoappv1.im.repository.ImRepository

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ForwardSelectedMessagesAction(
    private val coroutineScope: CoroutineScope,
    private val repository: ImRepository,
    private val chatId: String,
    private val selectedMessageIds: SnapshotStateList<String>,
    private val session: ImSessionEntity,
    private val target: MessagesForwardTargetUi,
    private val mergeForwardMode: MutableState<Boolean>,
    private val selectedMessages: State<List<MessagesChatMessage>>,
    private val operationHint: MutableState<String>,
    private val selectionMode: MutableState<Boolean>,
    private val forwardingMessage: MutableState<MessagesChatMessage?>,
    private val showForwardTargetDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // Launching lets a plain callback start the suspending repository calls without blocking
        // the caller.
        coroutineScope.launch {
            forwardSelectedMessages(
                repository,
                chatId,
                selectedMessageIds,
                session,
                target,
                mergeForwardMode,
                selectedMessages,
                operationHint,
                selectionMode,
                forwardingMessage,
                showForwardTargetDialog,
            )
        }
    }
}
