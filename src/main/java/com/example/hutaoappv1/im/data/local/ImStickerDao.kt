/*
 * Room access to the im_sticker table: a live ordered stream, batch and single upserts, delete by
 * fileId, and one-shot reads.
 */
package com.example.hutaoappv1.im.data.local

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Upsert
import kotlinx.coroutines.flow.Flow

@Dao
interface ImStickerDao {

    /**
     * Rows with a lower sortOrder come first, and ties list the newest createTime first; the Flow
     * emits again whenever the table changes.
     */
    @Query("SELECT * FROM im_sticker ORDER BY sortOrder ASC, createTime DESC")
    fun observeStickers(): Flow<List<ImStickerEntity>>

    @Upsert
    suspend fun upsertStickers(items: List<ImStickerEntity>)

    @Upsert
    suspend fun upsertSticker(item: ImStickerEntity)

    @Query("DELETE FROM im_sticker WHERE fileId = :fileId")
    suspend fun deleteById(fileId: String)

    /**
     * Uses the same ordering as observeStickers but reads only once.
     */
    @Query("SELECT * FROM im_sticker ORDER BY sortOrder ASC, createTime DESC")
    suspend fun getOrderedStickers(): List<ImStickerEntity>

    @Query("SELECT * FROM im_sticker WHERE fileId = :fileId LIMIT 1")
    suspend fun getById(fileId: String): ImStickerEntity?

    @Query("DELETE FROM im_sticker")
    suspend fun clearAll()
}
