/*
 * Holds one user's uid, nickname and avatar, each as a plain string.
 */
package com.example.hutaoappv1.ui.screens

data class ModerationUser(
    val uid: String,
    val nickname: String,
    val avatar: String
)
