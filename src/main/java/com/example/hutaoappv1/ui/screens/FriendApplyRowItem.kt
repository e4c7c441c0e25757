package com.example.hutaoappv1.ui.screens

/** 好友申请条目 */
internal data class FriendApplyRowItem(
    val applyId: Long,
    val nickname: String,
    val avatarLabel: String,
    val applyMsg: String,
    val status: Int,
    val time: String,
)
