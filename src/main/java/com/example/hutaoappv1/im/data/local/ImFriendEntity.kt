/*
 * Maps one im_friend row keyed by uid; the defaults let a row be built from a uid alone, with
 * status 1 and source "search".
 */
package com.example.hutaoappv1.im.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "im_friend")
data class ImFriendEntity(
    @PrimaryKey
    val uid: String,
    val nickname: String = "",
    val avatar: String = "",
    val remarkName: String = "",
    val source: String = "search",
    val status: Int = 1,
    val isOnline: Boolean = false,
    val createTime: Long = 0L,
    val updateTime: Long = 0L
)
