/*
 * Sends a report for the draft's target and clears the pending draft only when submission
 * succeeds.
 */
package com.example.hutaoappv1.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState

internal suspend fun submitSubReplyReport(
    context: Context,
    draft: ReportDraft,
    reportType: Int,
    reason: String,
    reportDraft: MutableState<ReportDraft?>
) {
    if (submitReport(context, draft.targetType, draft.targetId, reportType, reason)) {
        // On failure the draft is kept, so it stays available to resubmit.
        reportDraft.value = null
    }
}
