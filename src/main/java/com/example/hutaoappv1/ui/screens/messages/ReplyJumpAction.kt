/*
 * Records a request to jump to the quoted original message. It stores that message id as the
 * pending jump target and shows a locating hint; this class does no scrolling itself.
 */
package com.example.hutaoappv1.ui.screens.messages

import androidx.compose.runtime.MutableState

internal class ReplyJumpAction(
    private val replyMsgId: Long,
    private val pendingReplyJumpMsgIdDelegate: MutableState<Long>,
    private val operationHintDelegate: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        setPendingReplyJumpMsgId(pendingReplyJumpMsgIdDelegate, replyMsgId)
        setOperationHint(operationHintDelegate, "正在定位原消息...")
    }
}

private fun setPendingReplyJumpMsgId(delegate: MutableState<Long>, value: Long) {
    delegate.value = value
}
