/*
 * Carries a growth level and experience figures; nextLevelExp is nullable, unlike the others.
 */
package com.example.hutaoappv1.ui.screens

internal data class BbsGrowthInfo(
    val growthLevel: Int,
    val growthExp: Int,
    val nextLevelExp: Int?,
    val needExp: Int
)
