package com.example.hutaoappv1.ui.screens

/**
 * 存储当前正在回复的用户信息
 */
data class ReplyUser(
    val uid: String,
    val nickname: String,
    val avatar: String
)
