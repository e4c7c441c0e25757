package com.example.hutaoappv1.ui.screens

/**
 * Groups an author's uid, nickname and avatar, compared by value as a data class.
 */
internal data class DetailAuthor(
    val uid: String,
    val nickname: String,
    val avatar: String
)
