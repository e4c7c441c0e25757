package com.example.hutaoappv1.ui.screens

/** 成长规则结果 */
internal data class BbsGrowthRules(
    val maxLevel: Int,
    val list: List<BbsGrowthRule>
)
