package com.example.hutaoappv1.ui.screens

/**
 * 奖励任务规则状态
 */
internal data class RewardRulesState(
    val steps: List<RewardStep> = emptyList(),
    val totalRequiredCount: Int = 0,
    val todayWatchCount: Int = 0,
    val recentRecords: List<RecentRecord> = emptyList(),
    val awardInfo: Map<String, AwardDetail> = emptyMap(),
    val ruleName: String = ""
)
