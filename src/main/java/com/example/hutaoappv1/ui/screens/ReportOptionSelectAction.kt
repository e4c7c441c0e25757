/*
 * Click action for one report option: it hands the option's Int to updateReportDialogSelectedType
 * along with the shared selectedType state.
 */
package com.example.hutaoappv1.ui.screens

import androidx.compose.runtime.MutableIntState

internal class ReportOptionSelectAction(
    private val option: Pair<Int, String>,
    private val selectedType: MutableIntState
) : () -> Unit {
    override fun invoke() {
        // Passes only the Int half, for example 3 for the option (3, text); the String half is
        // unused here.
        updateReportDialogSelectedType(selectedType, option.first)
    }
}
