package com.example.hutaoappv1.im.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * 好友申请实体 —— Room 持久化层
 */
@Entity(tableName = "im_friend_apply")
data class ImFriendApplyEntity(
    @PrimaryKey val applyId: Long,
    val fromUid: String,
    val fromNickname: String = "",
    val fromAvatar: String = "",
    val toUid: String = "",
    val applyMsg: String = "",
    val source: String = "search",
    val status: Int = 0,
    val createTime: Long
)
