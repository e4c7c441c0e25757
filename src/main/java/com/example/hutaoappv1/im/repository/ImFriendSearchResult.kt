/*
 * Immutable search hit; avatar defaults to empty and relation to "stranger" when omitted.
 */
package com.example.hutaoappv1.im.repository

data class ImFriendSearchResult(
    val uid: String,
    val nickname: String,
    val avatar: String = "",
    val relation: String = "stranger"
)
