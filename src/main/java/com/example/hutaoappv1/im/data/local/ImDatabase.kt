/*
 * Declares the Room database for eight IM tables at schema version 16, with one abstract DAO
 * accessor per table that Room implements. Because exportSchema is false, no schema JSON is
 * written at build time.
 */
package com.example.hutaoappv1.im.data.local

import androidx.room.Database
import androidx.room.RoomDatabase

@Database(
    entities = [
        ImFriendEntity::class,
        ImFriendApplyEntity::class,
        ImGroupEntity::class,
        ImGroupMemberEntity::class,
        ImSessionEntity::class,
        ImMessageEntity::class,
        ImStickerEntity::class,
        ImSyncStateEntity::class
    ],
    version = 16,
    exportSchema = false
)
abstract class ImDatabase : RoomDatabase() {
    abstract fun friendDao(): ImFriendDao
    abstract fun friendApplyDao(): ImFriendApplyDao
    abstract fun groupDao(): ImGroupDao
    abstract fun groupMemberDao(): ImGroupMemberDao
    abstract fun sessionDao(): ImSessionDao
    abstract fun messageDao(): ImMessageDao
    abstract fun stickerDao(): ImStickerDao
    abstract fun syncStateDao(): ImSyncStateDao
}
