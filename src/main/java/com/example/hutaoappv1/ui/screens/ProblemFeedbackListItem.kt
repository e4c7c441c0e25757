/*
 * Summarizes one feedback for a list row, with a latest message preview, user unread count and
 * last message time.
 */
package com.example.hutaoappv1.ui.screens

data class ProblemFeedbackListItem(
    val feedbackId: String,
    val feedbackType: Int,
    val feedbackTypeText: String,
    val title: String,
    val content: String,
    val latestMessagePreview: String,
    val status: Int,
    val statusText: String,
    val waitingFor: Int,
    val waitingForText: String,
    val userUnreadCount: Int,
    val lastMessageTime: String,
    val createTime: String,
)
