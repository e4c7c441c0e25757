/*
 * One group member's display data: id, names, avatar URL or colors, and an owner flag.
 */
package com.example.hutaoappv1.ui.screens.messages

import androidx.compose.ui.graphics.Color

data class MessagesGroupMember(
    val id: String,
    val name: String,
    val shortName: String,
    val avatarUrl: String = "",
    val avatarColor: Color,
    val textColor: Color,
    val isOwner: Boolean = false
)
