package com.example.hutaoappv1.ui.screens

/**
 * Private to this file; progress is a Float with no range check here, so callers must keep it
 * within whatever range the consumer expects.
 */
private data class GrowthSummaryUiState(
    val levelLabel: String,
    val progress: Float,
    val summaryText: String
)
