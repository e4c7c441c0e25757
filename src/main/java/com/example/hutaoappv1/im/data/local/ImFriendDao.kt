package com.example.hutaoappv1.im.data.local

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Upsert
import kotlinx.coroutines.flow.Flow

@Dao
interface ImFriendDao {

    @Upsert
    suspend fun upsertFriends(items: List<ImFriendEntity>)

    /**
     * Sorting is case-insensitive on remark name first, then nickname, with uid breaking any
     * remaining tie so the order is stable.
     */
    @Query("SELECT * FROM im_friend ORDER BY remarkName COLLATE NOCASE, nickname COLLATE NOCASE, uid COLLATE NOCASE")
    fun observeFriends(): Flow<List<ImFriendEntity>>

    /**
     * uid is looked up by equality; an unknown uid returns null.
     */
    @Query("SELECT * FROM im_friend WHERE uid = :uid LIMIT 1")
    suspend fun getByUid(uid: String): ImFriendEntity?

    @Query("SELECT * FROM im_friend WHERE uid = :uid LIMIT 1")
    fun observeByUid(uid: String): Flow<ImFriendEntity?>

    @Upsert
    suspend fun upsertFriend(item: ImFriendEntity)

    /**
     * Deleting an uid that is not stored changes nothing and does not throw.
     */
    @Query("DELETE FROM im_friend WHERE uid = :uid")
    suspend fun deleteByUid(uid: String)

    @Query("DELETE FROM im_friend")
    suspend fun clearAll()
}
