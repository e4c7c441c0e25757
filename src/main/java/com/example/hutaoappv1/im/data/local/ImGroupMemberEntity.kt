/*
 * Stores one row per member of a group, keyed on groupId plus uid so the same user can appear in
 * several groups; every other field has a default.
 */
package com.example.hutaoappv1.im.data.local

import androidx.room.Entity

@Entity(
    tableName = "im_group_member",
    primaryKeys = ["groupId", "uid"]
)
data class ImGroupMemberEntity(
    val groupId: String,
    val uid: String,
    val nickname: String = "",
    val avatar: String = "",
    val groupNickname: String = "",
    val displayNickname: String = "",
    val role: Int = 1,
    val isOnline: Boolean = false,
    val joinTime: Long = 0L
)
