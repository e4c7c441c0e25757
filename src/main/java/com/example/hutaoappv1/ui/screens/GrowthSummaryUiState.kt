package com.example.hutaoappv1.ui.screens

/**
 * progress is a Float with no range check here, so callers must keep it
 * within whatever range the consumer expects.
 */
internal data class GrowthSummaryUiState(
    val levelLabel: String,
    val progress: Float,
    val summaryText: String
)
