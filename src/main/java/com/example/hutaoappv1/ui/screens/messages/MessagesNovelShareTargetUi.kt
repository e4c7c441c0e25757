package com.example.hutaoappv1.ui.screens.messages

import androidx.compose.ui.graphics.Color

/**
 * One share target of the novel share flow; each row
 * carries its own tab.
 */
internal data class MessagesNovelShareTargetUi(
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
