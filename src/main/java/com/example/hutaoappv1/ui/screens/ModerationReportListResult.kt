/*
 * Pairs a list of report items with a total page count.
 */
package com.example.hutaoappv1.ui.screens

internal data class ModerationReportListResult(
    val list: List<ModerationReportItem>,
    val totalPages: Int
)
