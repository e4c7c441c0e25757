/*
 * Declares key-value access to im_sync_state: upserts of one or many rows, and a lookup by key
 * that returns null when no row exists.
 */
package com.example.hutaoappv1.im.data.local

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Upsert

@Dao
interface ImSyncStateDao {

    @Upsert
    suspend fun upsertState(state: ImSyncStateEntity)

    @Upsert
    suspend fun upsertStates(states: List<ImSyncStateEntity>)

    @Query("SELECT * FROM im_sync_state WHERE key = :key LIMIT 1")
    suspend fun getState(key: String): ImSyncStateEntity?
}
