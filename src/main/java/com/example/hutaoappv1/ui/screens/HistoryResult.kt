/*
 * Groups read-history items with a total page count and a version string.
 */
package com.example.hutaoappv1.ui.screens

internal data class HistoryResult(
    val list: List<ReadHistoryItem>,
    val totalPages: Int,
    val version: String
)
