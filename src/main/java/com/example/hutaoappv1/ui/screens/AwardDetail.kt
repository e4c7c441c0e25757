/*
 * Immutable value for an award's name and its type, time and points fields.
 */
package com.example.hutaoappv1.ui.screens

internal data class AwardDetail(
    val awardName: String,
    val awardType: Int,
    val awardHasTime: Int,
    val awardHasPoints: Int
)
