/*
 * Invoking it fills the shared report draft state for one reply, using that reply's id as the
 * target with target type 2.
 */
package com.example.hutaoappv1.ui.screens

import androidx.compose.runtime.MutableState

internal class ReportReplyAction(
    private val item: ReplyItem,
    private val reportDraft: MutableState<ReportDraft?>
) : () -> Unit {
    override fun invoke() {
        setReportDraft(reportDraft, ReportDraft(targetType = 2, targetId = item.replyId, title = "举报回复"))
    }
}
