/*
 * Holds the display values for one post share target, with avatar colors kept as Compose Color
 * values.
 */
package com.example.hutaoappv1.ui.screens.messages

import androidx.compose.ui.graphics.Color

/**
 * Plain value holder with no logic; being a data class, its equality, hashCode and copy use all
 * ten fields.
 */
internal data class MessagesPostShareTargetUi(
    val key: String,
    val sessionId: String,
    val title: String,
    val preview: String,
    val avatarLabel: String,
    val avatarUrl: String,
    val avatarColor: Color,
    val avatarTextColor: Color,
    val enabled: Boolean,
    val tab: PostShareTargetTab,
)
