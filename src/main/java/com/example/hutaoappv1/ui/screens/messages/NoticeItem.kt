/*
 * Holds the display data for one notice row: text, time, a badge count, and an icon with its
 * background and tint colors.
 */
package com.example.hutaoappv1.ui.screens.messages

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

internal data class NoticeItem(
    val id: String,
    val noticeType: Int,
    val title: String,
    val subtitle: String,
    val time: String,
    val badgeCount: Int,
    val icon: ImageVector,
    val iconBackground: Color,
    val iconTint: Color
)
