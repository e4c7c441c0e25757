/*
 * Holds one moderation report as an immutable value: ids and integer codes, times kept as strings,
 * and the users involved, where handler, post and reply may be null.
 */
package com.example.hutaoappv1.ui.screens

internal data class ModerationReportItem(
    val reportId: Long,
    val targetType: Int,
    val status: Int,
    val reportType: Int,
    val reason: String,
    val createTime: String,
    val handleTime: String,
    val handleResult: String,
    val reporter: ModerationUser,
    val reportedUser: ModerationUser,
    val handler: ModerationUser?,
    val targetPost: ModerationTargetPost?,
    val targetReply: ModerationTargetReply?
)
