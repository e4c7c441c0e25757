/*
 * Draws the report at one lazy-list index as a report card. The card gets a handler built from the
 * shared selected report, status and result text states.
 */
package com.example.hutaoappv1.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class ReportHandleItem4(private val items: List<ModerationReportItem>, private val selectedReportToHandle: MutableState<ModerationReportItem?>, private val selectedHandleStatus: MutableIntState, private val handleResultText: MutableState<String>) {
    @Composable
    public operator fun invoke(lazyItemScope: LazyItemScope, index: Int) {
        val it = items[index]
        // Keyed on the item, so the same handler is kept across recompositions until the report at
        // this index changes.
        val remember = remember(it) {
            reportHandleHandler(it, selectedReportToHandle, selectedHandleStatus, handleResultText)
        }
        ModerationReportCard(it, remember)
    }
}
