/*
 * Holds one IM user's profile as an immutable value with equality by all fields.
 */
package com.example.hutaoappv1.im.repository

/**
 * Omitted fields default to empty text, relation "stranger" and offline.
 */
data class ImUserProfileState(
    val uid: String,
    val nickname: String,
    val avatar: String = "",
    val remarkName: String = "",
    val displayName: String = "",
    val relation: String = "stranger",
    val isOnline: Boolean = false
)
