package com.example.hutaoappv1.ui.screens

/**
 * 统一的好友展示模型（映射到列表）。
 */
internal data class FriendRowItem(
    val uid: String,
    val displayName: String,
    val subtitle: String,
    val avatarLabel: String,
    val isOnline: Boolean,
)
