/*
 * Describes one notice entry with text fields for id, title, subtitle and time, an integer badge
 * count, and a vector icon with separate background and tint colors.
 */
package com.example.hutaoappv1.ui.screens

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

data class NoticeItem(
    val id: String,
    val title: String,
    val subtitle: String,
    val time: String,
    val badgeCount: Int,
    val icon: ImageVector,
    val iconBackground: Color,
    val iconTint: Color
)
