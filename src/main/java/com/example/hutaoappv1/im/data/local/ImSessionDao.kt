/*
 * Room DAO for the im_session table: it reads or watches sessions, upserts them, deletes them by
 * id, saves drafts and counts rows. The observe methods return Flows that emit again when the
 * table changes.
 */
package com.example.hutaoappv1.im.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface ImSessionDao {
    /**
     * Hides soft-deleted sessions and lists pinned ones first. Each session is then ranked by its
     * lastMsgTime, or by its updateTime when lastMsgTime is 0. For example, A (lastMsgTime 0,
     * updateTime 500) comes before B (lastMsgTime 400).
     */
    @Query(
        """
        SELECT * FROM im_session
        WHERE isDeleted = 0
        ORDER BY
            CASE WHEN isTop = 1 THEN 0 ELSE 1 END ASC,
            CASE WHEN lastMsgTime = 0 THEN updateTime ELSE lastMsgTime END DESC,
            updateTime DESC
        """
    )
    fun observeVisibleSessions(): Flow<List<ImSessionEntity>>

    @Query("SELECT * FROM im_session WHERE sessionId = :sessionId LIMIT 1")
    suspend fun getSession(sessionId: String): ImSessionEntity?

    @Query("SELECT * FROM im_session WHERE sessionId = :sessionId LIMIT 1")
    fun observeSession(sessionId: String): Flow<ImSessionEntity?>

    /**
     * If several sessionType 1 rows match the uid, the most recently active one is returned.
     */
    @Query(
        """
        SELECT * FROM im_session
        WHERE sessionType = 1 AND otherUid = :uid AND isDeleted = 0
        ORDER BY
            CASE WHEN lastMsgTime = 0 THEN updateTime ELSE lastMsgTime END DESC,
            updateTime DESC
        LIMIT 1
        """
    )
    suspend fun getDirectSessionByUid(uid: String): ImSessionEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertSession(session: ImSessionEntity)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertSessions(sessions: List<ImSessionEntity>)

    @Query("DELETE FROM im_session WHERE sessionId IN (:sessionIds)")
    suspend fun deleteBySessionIds(sessionIds: List<String>)

    /**
     * Also changes updateTime, which moves a session whose lastMsgTime is 0 in the ordering above.
     */
    @Query("UPDATE im_session SET draftText = :draftText, updateTime = :updateTime WHERE sessionId = :sessionId")
    suspend fun updateDraft(sessionId: String, draftText: String, updateTime: Long)

    /**
     * Counts every row, soft-deleted ones included, because there is no isDeleted filter.
     */
    @Query("SELECT COUNT(*) FROM im_session")
    suspend fun countSessions(): Int
}
