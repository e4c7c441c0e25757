package com.example.hutaoappv1.im.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

/** IM 群组本地快照。 */
@Entity(tableName = "im_group")
data class ImGroupEntity(
    @PrimaryKey val groupId: String,
    val ownerUid: String = "",
    val groupName: String = "",
    val groupAvatar: String = "",
    val notice: String = "",
    val joinType: Int = 1,
    val invitePermission: Int = 1,
    val memberCount: Int = 0,
    val isGlobal: Boolean = false,
    /** 当前用户在本群角色。 */
    val myRole: Int = 1,
    val myGroupNickname: String = "",
    val myNotifyLevel: Int = 2,
    val status: Int = 1,
    val createTime: Long = 0L,
    val updateTime: Long = 0L,
)
