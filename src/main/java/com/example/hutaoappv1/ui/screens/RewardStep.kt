/*
 * One reward-rule step, pairing a required count with its award.
 */
package com.example.hutaoappv1.ui.screens

data class RewardStep(
    val step: Int,
    val requiredCount: Int,
    val awardCode: String,
    val awardName: String,
    val description: String
)
