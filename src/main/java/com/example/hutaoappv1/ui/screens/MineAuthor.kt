/*
 * Immutable author fields, with data-class equality, copy and destructuring.
 */
package com.example.hutaoappv1.ui.screens

internal data class MineAuthor(
    val uid: String,
    val nickname: String,
    val avatar: String
)
