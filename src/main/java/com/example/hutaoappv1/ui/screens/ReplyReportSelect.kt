/*
 * Click handler that starts a report draft for this reply.
 */
package com.example.hutaoappv1.ui.screens

import androidx.compose.runtime.MutableState

internal class ReplyReportSelect(private val item: ReplyItem, private val reportDraft: MutableState<ReportDraft?>) : Function0<Unit> {
    override fun invoke() {
        // Target type 2 is the same type the like call uses for replies, paired with this reply's
        // id.
        reportDraft.value = ReportDraft(2, item.replyId, "\u4e3e\u62a5\u56de\u590d")
    }
}
