/*
 * Reads and writes the im_friend_apply table: a Flow of all rows, newest createTime first, that
 * emits again as the table changes, plus bulk upsert, lookup by applyId and a full wipe.
 */
package com.example.hutaoappv1.im.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface ImFriendApplyDao {
    @Query("SELECT * FROM im_friend_apply ORDER BY createTime DESC")
    fun observeFriendApplies(): Flow<List<ImFriendApplyEntity>>

    /**
     * A row whose primary key already exists is replaced whole.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertFriendApplies(items: List<ImFriendApplyEntity>)

    @Query("SELECT * FROM im_friend_apply WHERE applyId = :applyId LIMIT 1")
    suspend fun getById(applyId: Long): ImFriendApplyEntity?

    @Query("DELETE FROM im_friend_apply")
    suspend fun clearAll()
}
