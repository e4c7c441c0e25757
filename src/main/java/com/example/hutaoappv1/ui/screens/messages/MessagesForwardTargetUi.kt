package com.example.hutaoappv1.ui.screens.messages

import androidx.compose.ui.graphics.Color

/**
 * Display data for one forward target row. The avatar label and colors are kept alongside the
 * avatar URL.
 */
private data class MessagesForwardTargetUi(
    val title: String,
    val preview: String,
    val avatarLabel: String,
    val avatarUrl: String,
    val avatarColor: Color,
    val avatarTextColor: Color,
)
