/*
 * Defines three share-target tabs, each pairing a display label with a filled Material icon.
 */
package com.example.hutaoappv1.ui.screens.messages

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Groups
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Entries keep declaration order, so ordinal and entries run recent conversations, then friends,
 * then group chats.
 */
enum class NovelShareTargetTab(val label: String, val icon: ImageVector) {
    RECENT("最近会话", Icons.Filled.Schedule),
    FRIEND("好友", Icons.Filled.Person),
    GROUP("群聊", Icons.Filled.Groups)
}
