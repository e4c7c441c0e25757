/*
 * Defines the im_sticker row, keyed by fileId. It is indexed on (sortOrder, createTime), the pair
 * the sticker list queries order by.
 */
package com.example.hutaoappv1.im.data.local

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * 本地保存的表情贴纸。
 * - fileUrl、localPath 缺省为空字符串
 */
@Entity(
    tableName = "im_sticker",
    indices = [Index(value = ["sortOrder", "createTime"])]
)
data class ImStickerEntity(
    @PrimaryKey val fileId: String,
    val fileUrl: String = "",
    val localPath: String = "", // 本地缓存路径，默认空字符串
    val sortOrder: Int = 0,
    val createTime: Long = 0L
)
