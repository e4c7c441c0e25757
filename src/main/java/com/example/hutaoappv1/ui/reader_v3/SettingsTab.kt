/*
 * Lists the reader's three settings tabs, each pairing a display title with an outlined Material
 * icon.
 */
package com.example.hutaoappv1.ui.reader_v3

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Palette
import androidx.compose.material.icons.outlined.TextFields
import androidx.compose.material.icons.outlined.Tune
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * 设置标签页
 */
enum class SettingsTab(val title: String, val icon: ImageVector) {
    /**
     * The ordinal and entries order follow this declaration order.
     */
    Layout("排版", Icons.Outlined.TextFields),
    Theme("主题", Icons.Outlined.Palette),
    Preference("偏好", Icons.Outlined.Tune)
}
