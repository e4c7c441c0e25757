package com.example.hutaoappv1.ui.reader_v2

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Palette
import androidx.compose.material.icons.outlined.TextFields
import androidx.compose.material.icons.outlined.Tune
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Lists the reader settings tabs, each pairing a Chinese display title with an outlined Material
 * icon; declaration order sets their ordinals.
 */
internal enum class SettingsTab(val title: String, val icon: ImageVector) {
    Layout("排版", Icons.Outlined.TextFields),
    Theme("主题", Icons.Outlined.Palette),
    Preference("偏好", Icons.Outlined.Tune)
}
