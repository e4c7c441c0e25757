/*
 * Holds every field a notice may carry in one flat immutable record; each property has a default,
 * so a payload built from any subset reads the rest as empty text, zero or false.
 */
package com.example.hutaoappv1.ui.screens

/**
 * Only dpIdx defaults to null, so its absence stays distinct from zero.
 */
data class NoticePayload(
    val senderUid: String = "",
    val senderNickname: String = "",
    val senderAvatar: String = "",
    val contentSummary: String = "",
    val title: String = "",
    val messagePreview: String = "",
    val dpIdx: Int? = null,
    val growthLevel: Int = 0,
    val penaltyType: Int = 0,
    val reason: String = "",
    val isPermanent: Boolean = false,
    val endTime: String = "",
    val handleResult: String = "",
    val rewardText: String = "",
    val pointsReward: Int = 0,
    val expReward: Int = 0,
    val feedbackId: String = "",
    val status: Int = 0,
    val statusText: String = "",
    val waitingFor: Int = 0,
    val waitingForText: String = "",
    val areaPath: String = "",
    val parentCateId: Long = 0L,
    val cateId: Long = 0L,
    val parentCateName: String = "",
    val cateName: String = "",
    val tips: String = ""
)
