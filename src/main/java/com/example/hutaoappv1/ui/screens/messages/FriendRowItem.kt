/*
 * Immutable value for one friend-list row with online state, compared by value.
 */
package com.example.hutaoappv1.ui.screens.messages

data class FriendRowItem(
    val uid: String,
    val displayName: String,
    val subtitle: String,
    val avatarLabel: String,
    val avatarUrl: String,
    val isOnline: Boolean
)
