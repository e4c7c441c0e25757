/*
 * Holds the display data for one chat thread: its id, title and avatar label, image and colours.
 */
package com.example.hutaoappv1.ui.screens.messages

import androidx.compose.ui.graphics.Color

data class MessagesChatThread(
    val id: String,
    val title: String,
    val avatarLabel: String,
    val avatarUrl: String = "",
    val avatarColor: Color,
    val avatarTextColor: Color
)
