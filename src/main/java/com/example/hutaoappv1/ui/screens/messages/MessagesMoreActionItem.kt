package com.example.hutaoappv1.ui.screens.messages

import androidx.compose.ui.graphics.vector.ImageVector

/**
 * One entry of the chat's "more" panel: its label, icon and action.
 */
internal data class MessagesMoreActionItem(
    val label: String,
    val icon: ImageVector,
    val onClick: () -> Unit
)
