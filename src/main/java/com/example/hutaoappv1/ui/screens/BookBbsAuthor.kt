/*
 * Read-only author record; equality and hashing use uid, nickname and avatar together.
 */
package com.example.hutaoappv1.ui.screens

data class BookBbsAuthor(
    val uid: String,
    val nickname: String,
    val avatar: String
)
