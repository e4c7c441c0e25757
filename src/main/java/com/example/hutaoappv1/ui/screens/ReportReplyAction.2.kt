package com.example.hutaoappv1.ui.screens

import androidx.compose.runtime.MutableState

/**
 * Opens the report dialog for this reply by setting a draft; target type 2 marks the target as a
 * reply.
 */
private class ReportReplyAction(
    private val reply: ReplyItem,
    private val reportDraft: MutableState<ReportDraft?>,
) : () -> Unit {
    override fun invoke() {
        reportDraft.value = ReportDraft(
            targetType = 2,
            targetId = reply.replyId,
            title = "举报回复"
        )
    }
}
