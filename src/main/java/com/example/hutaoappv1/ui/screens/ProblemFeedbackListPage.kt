/*
 * Wraps one page of feedback list items with the total page count.
 */
package com.example.hutaoappv1.ui.screens

data class ProblemFeedbackListPage(
    val totalPages: Int,
    val items: List<ProblemFeedbackListItem>,
)
