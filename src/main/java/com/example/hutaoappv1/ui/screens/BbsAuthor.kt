/*
 * Holds an author's uid, nickname and avatar as plain strings.
 */
package com.example.hutaoappv1.ui.screens

data class BbsAuthor(
    val uid: String,
    val nickname: String,
    val avatar: String
)
