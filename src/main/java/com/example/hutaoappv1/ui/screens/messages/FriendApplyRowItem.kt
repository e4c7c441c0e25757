/*
 * Immutable value for one friend-application row, compared by all seven fields.
 */
package com.example.hutaoappv1.ui.screens.messages

data class FriendApplyRowItem(
    val applyId: Long,
    val nickname: String,
    val avatarLabel: String,
    val avatarUrl: String,
    val applyMsg: String,
    val status: Int,
    val time: String
)
