/*
 * Immutable value holding a post author's uid, nickname and avatar strings.
 */
package com.example.hutaoappv1.ui.screens

data class BbsUserPostAuthor(
    val uid: String,
    val nickname: String,
    val avatar: String
)
