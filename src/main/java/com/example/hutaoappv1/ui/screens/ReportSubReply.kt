/*
 * Submits a report built from a draft's target, plus the chosen report type and reason.
 */
package com.example.hutaoappv1.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState

internal suspend fun reportSubReply(
    context: Context,
    draft: ReportDraft,
    reportType: Int,
    reason: String,
    reportDraft: MutableState<ReportDraft?>
) {
    val success = submitReport(
        context = context,
        targetType = draft.targetType,
        targetId = draft.targetId,
        reportType = reportType,
        reason = reason
    )
    // Only a successful submit clears the draft, and on failure the draft stays set.
    if (success) {
        setReportDraft(reportDraft, null)
    }
}
