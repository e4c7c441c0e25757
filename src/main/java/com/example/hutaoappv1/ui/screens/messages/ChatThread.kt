/*
 * Immutable value for one chat-list row: text, avatar image or coloured label, flags and draft; as
 * a data class, equality compares every field.
 */
package com.example.hutaoappv1.ui.screens.messages

import androidx.compose.ui.graphics.Color

data class ChatThread(
    val id: String,
    val title: String,
    val preview: String,
    val time: String,
    val badgeCount: Int,
    val avatarLabel: String,
    val avatarUrl: String,
    val avatarColor: Color,
    val avatarTextColor: Color,
    val isGroup: Boolean,
    val sessionType: Int,
    val isTop: Boolean,
    val isMuted: Boolean,
    val canDelete: Boolean,
    val supportsSwipe: Boolean,
    val draftText: String
)
