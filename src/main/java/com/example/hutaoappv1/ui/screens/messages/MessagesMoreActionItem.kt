package com.example.hutaoappv1.ui.screens.messages

import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Private, so only code in this file can build these action entries.
 */
private data class MessagesMoreActionItem(
    val label: String,
    val icon: ImageVector,
    val onClick: () -> Unit
)
