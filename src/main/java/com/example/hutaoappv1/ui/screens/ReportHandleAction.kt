/*
 * Opens handling for one report by selecting it and prefilling the status choice and result text
 * from the report's current values.
 */
package com.example.hutaoappv1.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal class ReportHandleAction(
    private val item: ModerationReportItem,
    private val selectedReportToHandle: MutableState<ModerationReportItem?>,
    private val selectedHandleStatus: MutableIntState,
    private val handleResultText: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        setSelectedReportToHandle(selectedReportToHandle, item)
        setSelectedHandleStatus(
            selectedHandleStatus = selectedHandleStatus,
            value = if (item.status == 2) 2 else 1
        )
        setHandleResultText(handleResultText, item.handleResult)
    }
}
