/*
 * Holds one user search result row: id, nickname, relation and avatar data.
 */
package com.example.hutaoappv1.ui.screens.messages

internal data class SearchUserRowItem(
    val uid: String,
    val nickname: String,
    val relation: String,
    val avatarLabel: String,
    val avatarUrl: String
)
