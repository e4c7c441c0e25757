/*
 * Reads and writes im_group rows by groupId: a Flow that re-emits the matching group, or null, a
 * one-shot suspending lookup, and an upsert of one entity.
 */
package com.example.hutaoappv1.im.data.local

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Upsert
import kotlinx.coroutines.flow.Flow

@Dao
interface ImGroupDao {
    @Query("SELECT * FROM im_group WHERE groupId = :groupId LIMIT 1")
    fun observeGroup(groupId: String): Flow<ImGroupEntity?>

    @Query("SELECT * FROM im_group WHERE groupId = :groupId LIMIT 1")
    suspend fun getById(groupId: String): ImGroupEntity?

    @Upsert
    suspend fun upsertGroup(item: ImGroupEntity)
}
