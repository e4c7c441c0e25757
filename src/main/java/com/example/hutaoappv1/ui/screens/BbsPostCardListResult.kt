/*
 * Pairs one fetched page of candidates with the total page count.
 */
package com.example.hutaoappv1.ui.screens

internal data class BbsPostCardListResult(
    val list: List<BbsPostCardCandidate>,
    val totalPages: Int,
)
