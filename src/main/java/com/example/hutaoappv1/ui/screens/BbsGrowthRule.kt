/*
 * Describes one growth level by its number, display name and required experience.
 */
package com.example.hutaoappv1.ui.screens

internal data class BbsGrowthRule(
    val level: Int,
    val levelName: String,
    val needExp: Int
)
