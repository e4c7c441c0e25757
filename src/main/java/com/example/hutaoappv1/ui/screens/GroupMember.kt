/*
 * Private record pairing one group member's name forms with avatar colors; isOwner is false unless
 * set.
 */
package com.example.hutaoappv1.ui.screens

import androidx.compose.ui.graphics.Color

private data class GroupMember(
    val id: String,
    val name: String,
    val shortName: String,
    val avatarColor: Color,
    val textColor: Color,
    val isOwner: Boolean = false
)
