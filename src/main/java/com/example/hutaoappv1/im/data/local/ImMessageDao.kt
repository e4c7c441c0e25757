/*
 * Gathers the Room queries for stored chat messages. It provides live Flows of a session's
 * messages, their count and a newest-first window, along with lookups by local, server or client
 * id, seq helpers, REPLACE inserts, updates, deletes by row or by session, and a bulk timeout of
 * old sending messages.
 */
package com.example.hutaoappv1.im.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

/**
 * Room DAO for chat messages; localId breaks ties when several messages share the same seq.
 */
@Dao
interface ImMessageDao {
    /**
     * Oldest first. The Flow emits again after any write to im_message, even for other sessions.
     */
    @Query("SELECT * FROM im_message WHERE sessionId = :sessionId ORDER BY seq ASC, localId ASC")
    fun observeMessages(sessionId: String): Flow<List<ImMessageEntity>>

    /**
     * Returns the newest rows in descending order, so seqs 1 to 10 with limit 3 give 10, 9, 8; a
     * caller that shows them oldest first must reverse the list.
     */
    @Query("SELECT * FROM im_message WHERE sessionId = :sessionId ORDER BY seq DESC, localId DESC LIMIT :limit")
    fun observeRecentMessages(sessionId: String, limit: Int): Flow<List<ImMessageEntity>>

    @Query("SELECT * FROM im_message WHERE localId = :localId LIMIT 1")
    suspend fun getByLocalId(localId: Long): ImMessageEntity?

    @Query("SELECT * FROM im_message WHERE sessionId = :sessionId ORDER BY seq DESC, localId DESC LIMIT 1")
    suspend fun getLatestMessage(sessionId: String): ImMessageEntity?

    @Query("SELECT COUNT(*) FROM im_message WHERE sessionId = :sessionId")
    suspend fun countMessages(sessionId: String): Int

    @Query("SELECT * FROM im_message WHERE sessionId = :sessionId AND msgId = :msgId LIMIT 1")
    suspend fun getByServerMsgId(sessionId: String, msgId: Long): ImMessageEntity?

    @Query("SELECT * FROM im_message WHERE sessionId = :sessionId AND msgId IN (:msgIds)")
    suspend fun getByServerMsgIds(sessionId: String, msgIds: List<Long>): List<ImMessageEntity>

    /**
     * This lookup is not filtered by session, so a clientMsgId is searched across all sessions.
     */
    @Query("SELECT * FROM im_message WHERE clientMsgId = :clientMsgId LIMIT 1")
    suspend fun getByClientMsgId(clientMsgId: String): ImMessageEntity?

    @Query("SELECT * FROM im_message WHERE clientMsgId IN (:clientMsgIds)")
    suspend fun getByClientMsgIds(clientMsgIds: List<String>): List<ImMessageEntity>

    /**
     * Returns null when the session has no messages, since MIN over no rows is NULL.
     */
    @Query("SELECT MIN(seq) FROM im_message WHERE sessionId = :sessionId")
    suspend fun getOldestSeq(sessionId: String): Long?

    @Query("SELECT seq FROM im_message WHERE sessionId = :sessionId ORDER BY seq ASC, localId ASC")
    suspend fun getOrderedSeqs(sessionId: String): List<Long>

    /**
     * On a key conflict the old row is deleted and the new one is inserted; the returned value is
     * the new row id.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertMessage(message: ImMessageEntity): Long

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertMessages(messages: List<ImMessageEntity>)

    /**
     * Matches the row by the entity's primary key. If no row matches, nothing changes and no error
     * is raised.
     */
    @Update
    suspend fun updateMessage(message: ImMessageEntity)

    @Query("DELETE FROM im_message WHERE localId = :localId")
    suspend fun deleteByLocalId(localId: Long)

    @Query("DELETE FROM im_message WHERE sessionId = :sessionId")
    suspend fun deleteBySessionId(sessionId: String)

    @Query("DELETE FROM im_message WHERE sessionId IN (:sessionIds)")
    suspend fun deleteBySessionIds(sessionIds: List<String>)

    @Query(
        """
        UPDATE im_message
        SET sendStatus = :failedStatus,
            errorMessage = :errorMessage
        WHERE sendStatus = :sendingStatus
          AND createTime > 0
          AND createTime <= :cutoffTime
        """
    )
    /**
     * Only rows with a createTime above zero are touched, so messages with no timestamp are never
     * timed out. The defaults mean sending status 0 becomes failed status 2 for every message
     * created at or before cutoffTime.
     */
    suspend fun markStaleSendingAsFailed(
        cutoffTime: Long,
        sendingStatus: Int = 0,
        failedStatus: Int = 2,
        errorMessage: String = "发送超时，请重试"
    )

    /**
     * Gives the same count as countMessages, but as a Flow that emits again after each change to
     * im_message.
     */
    @Query("SELECT COUNT(*) FROM im_message WHERE sessionId = :sessionId")
    fun observeMessageCount(sessionId: String): Flow<Int>
}
