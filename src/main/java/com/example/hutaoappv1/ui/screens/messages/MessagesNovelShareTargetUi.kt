package com.example.hutaoappv1.ui.screens.messages

import androidx.compose.ui.graphics.Color

/**
 * Private to this file, so only code in this file can build or read these share targets; each row
 * carries its own tab.
 */
private data class MessagesNovelShareTargetUi(
    val key: String,
    val sessionId: String,
    val title: String,
    val preview: String,
    val avatarLabel: String,
    val avatarUrl: String,
    val avatarColor: Color,
    val avatarTextColor: Color,
    val enabled: Boolean,
    val tab: NovelShareTargetTab
)
