/*
 * Read-only user profile record; data-class equality compares all eight properties together.
 */
package com.example.hutaoappv1.ui.screens

data class BbsUserProfileUser(
    val uid: String,
    val nickname: String,
    val avatar: String,
    val isSelf: Boolean,
    val relation: String,
    val displayName: String,
    val level: Int,
    val isPermanentMember: Boolean
)
