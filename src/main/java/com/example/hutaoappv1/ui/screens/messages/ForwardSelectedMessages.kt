/*
 * Forwards chat messages to a chosen session in one of two modes, picked by mergeForwardMode. In
 * merge mode it gathers the server ids of the selected messages, creates a merge record through
 * the repository, then sends that record to the target session. Otherwise it re-sends the single
 * forwardingMessage as a snapshot built by buildMessagesForwardSnapshotContent. Each outcome
 * writes a user hint, then closes the target dialog, drops the forwarding message and resets the
 * merge flag. Merge mode also leaves selection mode and clears the selected ids. The private
 * helpers only get or set a state's value.
 */
package com.example.hutaoappv1.ui.screens.messages

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateList

import com.example.hutaoappv1.im.data.local.ImSessionEntity
import com.example.hutaoappv1.im.repository.ImRepository

internal suspend fun forwardSelectedMessages(
    repository: ImRepository,
    chatId: String,
    selectedMessageIds: SnapshotStateList<String>,
    session: ImSessionEntity,
    target: MessagesForwardTargetUi,
    mergeForwardMode: MutableState<Boolean>,
    selectedMessages: State<List<MessagesChatMessage>>,
    operationHint: MutableState<String>,
    selectionMode: MutableState<Boolean>,
    forwardingMessage: MutableState<MessagesChatMessage?>,
    showForwardTargetDialog: MutableState<Boolean>
) {
    var mode = readMergeForwardMode(mergeForwardMode)
    if (mode) {
        // Messages without a server id are dropped. For example, three selected messages with one
        // still lacking a server id yield two ids. An empty list is still passed to
        // createMergeForward.
        val serverMsgIds = readSelectedMessages(selectedMessages).mapNotNull { it.serverMsgId }
        val createResult = repository.createMergeForward(chatId, serverMsgIds)
        if (createResult.isSuccess) {
            val mergeForwardId = createResult.getOrThrow().mergeId
            val sendResult = repository.sendMergeForwardMessage(session.sessionId, mergeForwardId)
            if (sendResult.isSuccess) {
                writeOperationHint(operationHint, "已合并转发到 ${target.title}")
            } else {
                writeOperationHint(operationHint, sendResult.exceptionOrNull()?.message ?: "转发失败")
            }
        }
        // A failed create skips the send entirely. The repository's error text is reported, or a
        // default text when the exception has no message.
        if (createResult.isFailure) {
            writeOperationHint(
                operationHint,
                createResult.exceptionOrNull()?.message ?: "合并转发失败"
            )
        }
        // This cleanup runs whatever the result, so even a failed merge forward exits selection
        // mode and loses the selection.
        writeSelectionMode(selectionMode, false)
        selectedMessageIds.clear()
        writeShowForwardTargetDialog(showForwardTargetDialog, false)
        writeForwardingMessage(forwardingMessage, null)
        writeMergeForwardMode(mergeForwardMode, false)
    } else {
        val message = readForwardingMessage(forwardingMessage)
        // With nothing to forward, the hint is set and the dialog is closed without any repository
        // call. Selection state is left untouched.
        if (message == null) {
            writeOperationHint(operationHint, "转发消息不存在")
            writeShowForwardTargetDialog(showForwardTargetDialog, false)
            writeForwardingMessage(forwardingMessage, null)
            writeMergeForwardMode(mergeForwardMode, false)
        } else {
            // Along with the content, the snapshot carries the original sender name and creation
            // time.
            val forwardResult = repository.sendForwardMessage(
                session.sessionId,
                message.senderName,
                message.contentType,
                buildMessagesForwardSnapshotContent(message),
                message.createTime
            )
            if (forwardResult.isSuccess) {
                writeOperationHint(operationHint, "已转发到 ${target.title}")
            } else {
                writeOperationHint(operationHint, forwardResult.exceptionOrNull()?.message ?: "转发失败")
            }
            writeShowForwardTargetDialog(showForwardTargetDialog, false)
            writeForwardingMessage(forwardingMessage, null)
            writeMergeForwardMode(mergeForwardMode, false)
        }
    }
}

private fun readMergeForwardMode(delegate: MutableState<Boolean>): Boolean = delegate.value

private fun writeMergeForwardMode(delegate: MutableState<Boolean>, value: Boolean) {
    delegate.value = value
}

private fun readSelectedMessages(delegate: State<List<MessagesChatMessage>>): List<MessagesChatMessage> = delegate.value

private fun readForwardingMessage(delegate: MutableState<MessagesChatMessage?>): MessagesChatMessage? = delegate.value

private fun writeForwardingMessage(delegate: MutableState<MessagesChatMessage?>, value: MessagesChatMessage?) {
    delegate.value = value
}

private fun writeOperationHint(delegate: MutableState<String>, value: String) {
    delegate.value = value
}

private fun writeSelectionMode(delegate: MutableState<Boolean>, value: Boolean) {
    delegate.value = value
}

private fun writeShowForwardTargetDialog(delegate: MutableState<Boolean>, value: Boolean) {
    delegate.value = value
}

/**
 * The content kept in a forward's snapshot: the text of a text message, the file id of a media
 * message, else the card's title.
 */
internal fun buildMessagesForwardSnapshotContent(message: MessagesChatMessage): String = when (message.contentType) {
    "text" -> message.text
    "image", "video", "voice", "sticker", "file" -> message.fileId
    else -> message.title.ifBlank { message.text }
}
