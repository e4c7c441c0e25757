/*
 * Declares the Room queries for group members: members are written by upsert, read as a Flow for
 * one group sorted by role descending and then join time ascending, and cleared per group.
 */
package com.example.hutaoappv1.im.data.local

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Upsert
import kotlinx.coroutines.flow.Flow

@Dao
interface ImGroupMemberDao {
    @Upsert
    suspend fun upsertMembers(items: List<ImGroupMemberEntity>)

    @Query("SELECT * FROM im_group_member WHERE groupId = :groupId ORDER BY role DESC, joinTime ASC")
    fun observeMembers(groupId: String): Flow<List<ImGroupMemberEntity>>

    @Query("DELETE FROM im_group_member WHERE groupId = :groupId")
    suspend fun clearByGroupId(groupId: String)
}
