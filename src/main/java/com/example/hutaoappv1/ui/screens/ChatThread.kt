package com.example.hutaoappv1.ui.screens

import androidx.compose.ui.graphics.Color

/**
 * The time field is already-formatted text rather than a timestamp, so
 * sorting by it gives string order.
 */
internal data class ChatThread(
    val id: String,
    val title: String,
    val preview: String,
    val time: String,
    val badgeCount: Int,
    val avatarLabel: String,
    val avatarColor: Color,
    val avatarTextColor: Color,
    val isGroup: Boolean,
    val sessionType: Int
)
