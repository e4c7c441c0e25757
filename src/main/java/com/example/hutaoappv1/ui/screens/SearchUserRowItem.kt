package com.example.hutaoappv1.ui.screens

/**
 * Immutable row of four strings; as a data class, it compares equal by all fields.
 */
internal data class SearchUserRowItem(
    val uid: String,
    val nickname: String,
    val relation: String,
    val avatarLabel: String,
)
