/*
 * Submits a report built from a draft plus the chosen type and reason, and clears the draft only
 * when the submission succeeds.
 */
package com.example.hutaoappv1.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState

internal class SubmitReportFlow(
    private val context: Context,
    private val draft: ReportDraft,
    private val reportType: Int,
    private val reason: String,
    private val reportDraft: MutableState<ReportDraft?>,
) {
    suspend fun execute() {
        val success = submitReport(
            context = context,
            targetType = draft.targetType,
            targetId = draft.targetId,
            reportType = reportType,
            reason = reason
        )
        // On failure the draft stays set for a retry.
        if (success) {
            reportDraft.value = null
        }
    }
}
