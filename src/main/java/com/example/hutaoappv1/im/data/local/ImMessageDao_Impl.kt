/*
 * Stores and reads chat message rows of the im_message table through Room, turning each result row
 * into an ImMessageEntity. Writes run through performSuspending as a transaction that is not
 * read-only, while one-shot reads run read-only without a transaction. The three observe methods
 * hand their query to createFlow, which runs it when collection starts and again after each change
 * Room reports for im_message. Every query prepares its own SQLiteStatement, binds arguments by
 * 1-based position, reads columns by 0-based index found by name, and closes the statement in a
 * finally block, so no statement outlives a call. Inserts and full-entity updates go through two
 * adapters built once per instance, and deletes, the stale-send sweep and all reads are written
 * out as SQL inside their methods.
 */
package com.example.hutaoappv1.im.data.local

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.appendPlaceholders
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

/**
 * Implements ImMessageDao over one RoomDatabase. The instance keeps no per-call state, only the
 * database and the two adapters. Every method opens, binds, steps and closes its own statement, so
 * a call never depends on what an earlier call left behind. The suppression only silences
 * line-length and trailing-comma lint checks; it has no effect at run time.
 */
@Suppress("ktlint:standard:max-line-length", "ktlint:standard:trailing-comma-on-call-site")
public class ImMessageDao_Impl(
    __db: RoomDatabase,
) : ImMessageDao {
  /**
   * The database every call runs against. performSuspending and createFlow take it to obtain a
   * connection, and createFlow also uses it to learn when im_message has changed so it can
   * re-query.
   */
  private val __db: RoomDatabase

  /**
   * Binds an ImMessageEntity into an INSERT statement. Both the single-row and the batch insert
   * use this one object, so whatever conflict handling the adapter applies holds for both paths
   * alike.
   */
  private val __insertAdapterOfImMessageEntity: EntityInsertAdapter<ImMessageEntity>

  /**
   * Binds an ImMessageEntity into an UPDATE statement. updateMessage is the only method here that
   * uses it; no delete path goes through it.
   */
  private val __updateAdapterOfImMessageEntity: EntityDeleteOrUpdateAdapter<ImMessageEntity>
  /**
   * Copies the constructor's database into the field and builds each adapter once. Every later
   * call reuses these same three objects, and none of them is reassigned after construction.
   */
  init {
    this.__db = __db
    this.__insertAdapterOfImMessageEntity = ImMessageInsertAdapter()
    this.__updateAdapterOfImMessageEntity = ImMessageUpdateAdapter()
  }

  /**
   * Runs in a write transaction (isReadOnly false, inTransaction true) and returns the row id that
   * insertAndReturnId reports for the new row. If the insert throws, the transaction is rolled
   * back and the exception reaches the caller, so no half-written row stays behind.
   */
  public override suspend fun insertMessage(message: ImMessageEntity): Long = performSuspending(__db, false, true) { _connection ->
    val _result: Long = __insertAdapterOfImMessageEntity.insertAndReturnId(_connection, message)
    _result
  }

  /**
   * Inserts the whole list on one connection inside one transaction, so if any row's insert
   * throws, none of the batch is kept. An empty list runs a transaction with nothing to insert. No
   * ids are returned; a caller that needs them has to insert row by row with insertMessage or look
   * rows up afterwards, for example by clientMsgId.
   */
  public override suspend fun insertMessages(messages: List<ImMessageEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfImMessageEntity.insert(_connection, messages)
  }

  /**
   * handle binds the entity and steps the UPDATE once inside a write transaction. The count of
   * changed rows that handle returns is dropped, so updating an entity whose row is not in the
   * table completes without error and changes nothing.
   */
  public override suspend fun updateMessage(message: ImMessageEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __updateAdapterOfImMessageEntity.handle(_connection, message)
  }

  /**
   * Each collector gets a query run when it starts collecting and another after every invalidation
   * of im_message. That includes writes to other sessions' rows, so a collector can receive the
   * same list for this session more than once in a row and has to tolerate equal emissions.
   */
  public override fun observeMessages(sessionId: String): Flow<List<ImMessageEntity>> {
    // The order is createTime ascending, then localId ascending. Two rows both created at 1000
    // with localIds 7 and 5 come out as 5 then 7, so ties always resolve the same way. Unlike
    // observeRecentMessages this ignores seq and has no LIMIT, so it loads every row of the
    // session on each run.
    val _sql: String = """
        |
        |        SELECT * FROM im_message
        |        WHERE sessionId = ?
        |        ORDER BY createTime ASC, localId ASC
        |        
        """.trimMargin()
    // inTransaction is false and only im_message is watched. The block below runs again on each
    // re-query, so it prepares a fresh statement every time rather than keeping one between
    // emissions.
    return createFlow(__db, false, arrayOf("im_message")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      // The try/finally closes the statement even when binding, a missing column or a row
      // conversion throws, so a failed run does not leak a prepared statement.
      try {
        // _argIndex is a var because the methods bind with the same pattern; here only index 1 is
        // used.
        var _argIndex: Int = 1
        // sessionId fills the single ? in the WHERE clause; binding it as text means it is matched
        // exactly as stored, with no number conversion.
        _stmt.bindText(_argIndex, sessionId)
        // Column positions are found by name once per query run, not once per row. A renamed or
        // missing column makes this throw before any row is read, instead of reading the wrong
        // column by position.
        val _columnIndexOfLocalId: Int = getColumnIndexOrThrow(_stmt, "localId")
        val _columnIndexOfMsgId: Int = getColumnIndexOrThrow(_stmt, "msgId")
        val _columnIndexOfClientMsgId: Int = getColumnIndexOrThrow(_stmt, "clientMsgId")
        val _columnIndexOfSessionId: Int = getColumnIndexOrThrow(_stmt, "sessionId")
        val _columnIndexOfSenderUid: Int = getColumnIndexOrThrow(_stmt, "senderUid")
        val _columnIndexOfSenderNickname: Int = getColumnIndexOrThrow(_stmt, "senderNickname")
        val _columnIndexOfSenderDisplayNickname: Int = getColumnIndexOrThrow(_stmt, "senderDisplayNickname")
        val _columnIndexOfSenderShortName: Int = getColumnIndexOrThrow(_stmt, "senderShortName")
        val _columnIndexOfSenderAvatar: Int = getColumnIndexOrThrow(_stmt, "senderAvatar")
        val _columnIndexOfIsOutgoing: Int = getColumnIndexOrThrow(_stmt, "isOutgoing")
        val _columnIndexOfMsgType: Int = getColumnIndexOrThrow(_stmt, "msgType")
        val _columnIndexOfContent: Int = getColumnIndexOrThrow(_stmt, "content")
        val _columnIndexOfReplyToMsgId: Int = getColumnIndexOrThrow(_stmt, "replyToMsgId")
        val _columnIndexOfReplyToContent: Int = getColumnIndexOrThrow(_stmt, "replyToContent")
        val _columnIndexOfReplyToSenderUid: Int = getColumnIndexOrThrow(_stmt, "replyToSenderUid")
        val _columnIndexOfReplyToSenderName: Int = getColumnIndexOrThrow(_stmt, "replyToSenderName")
        val _columnIndexOfReplyToMsgType: Int = getColumnIndexOrThrow(_stmt, "replyToMsgType")
        val _columnIndexOfSeq: Int = getColumnIndexOrThrow(_stmt, "seq")
        val _columnIndexOfIsAtAll: Int = getColumnIndexOrThrow(_stmt, "isAtAll")
        val _columnIndexOfAtUids: Int = getColumnIndexOrThrow(_stmt, "atUids")
        val _columnIndexOfFileId: Int = getColumnIndexOrThrow(_stmt, "fileId")
        val _columnIndexOfFileUrl: Int = getColumnIndexOrThrow(_stmt, "fileUrl")
        val _columnIndexOfFileInfo: Int = getColumnIndexOrThrow(_stmt, "fileInfo")
        val _columnIndexOfCoverFileId: Int = getColumnIndexOrThrow(_stmt, "coverFileId")
        val _columnIndexOfCoverUrl: Int = getColumnIndexOrThrow(_stmt, "coverUrl")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfSendStatus: Int = getColumnIndexOrThrow(_stmt, "sendStatus")
        val _columnIndexOfRecallUid: Int = getColumnIndexOrThrow(_stmt, "recallUid")
        val _columnIndexOfRecallTime: Int = getColumnIndexOrThrow(_stmt, "recallTime")
        val _columnIndexOfLocalPath: Int = getColumnIndexOrThrow(_stmt, "localPath")
        val _columnIndexOfThumbnailLocalPath: Int = getColumnIndexOrThrow(_stmt, "thumbnailLocalPath")
        val _columnIndexOfUploadProgress: Int = getColumnIndexOrThrow(_stmt, "uploadProgress")
        val _columnIndexOfErrorMessage: Int = getColumnIndexOrThrow(_stmt, "errorMessage")
        val _columnIndexOfCreateTime: Int = getColumnIndexOrThrow(_stmt, "createTime")
        // An empty session yields an empty list, never null.
        val _result: MutableList<ImMessageEntity> = mutableListOf()
        // step returns true while a row is ready and false after the last one, so the loop
        // converts each matching row exactly once.
        while (_stmt.step()) {
          val _item: ImMessageEntity
          val _tmpLocalId: Long
          // localId is read without an isNull check, so the table must hold a value in it for
          // every row.
          _tmpLocalId = _stmt.getLong(_columnIndexOfLocalId)
          // Nullable columns are tested with isNull before reading, because SQLite reports a NULL
          // read as an integer as 0. Without the check a row with no msgId would come back as
          // msgId 0 and could not be told apart from a real 0.
          val _tmpMsgId: Long?
          if (_stmt.isNull(_columnIndexOfMsgId)) {
            _tmpMsgId = null
          } else {
            _tmpMsgId = _stmt.getLong(_columnIndexOfMsgId)
          }
          // Columns typed as non-null String are read with no isNull check. The table must never
          // hold NULL in clientMsgId, sessionId, the sender fields, msgType or content for these
          // reads to yield a proper String.
          val _tmpClientMsgId: String
          _tmpClientMsgId = _stmt.getText(_columnIndexOfClientMsgId)
          val _tmpSessionId: String
          _tmpSessionId = _stmt.getText(_columnIndexOfSessionId)
          val _tmpSenderUid: String
          _tmpSenderUid = _stmt.getText(_columnIndexOfSenderUid)
          val _tmpSenderNickname: String
          _tmpSenderNickname = _stmt.getText(_columnIndexOfSenderNickname)
          val _tmpSenderDisplayNickname: String
          _tmpSenderDisplayNickname = _stmt.getText(_columnIndexOfSenderDisplayNickname)
          val _tmpSenderShortName: String
          _tmpSenderShortName = _stmt.getText(_columnIndexOfSenderShortName)
          val _tmpSenderAvatar: String
          _tmpSenderAvatar = _stmt.getText(_columnIndexOfSenderAvatar)
          // isOutgoing is stored as an integer and mapped to true for any non-zero value: 1 and 2
          // both give true, and only 0 gives false.
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsOutgoing).toInt()
          val _tmpIsOutgoing: Boolean
          _tmpIsOutgoing = _tmp != 0
          // msgType is kept as the stored text; nothing here limits it to a known set of values.
          val _tmpMsgType: String
          _tmpMsgType = _stmt.getText(_columnIndexOfMsgType)
          val _tmpContent: String
          _tmpContent = _stmt.getText(_columnIndexOfContent)
          // The five reply fields are each read on their own, so a row can carry, for example,
          // replyToMsgId with replyToContent null; no consistency between them is enforced here.
          val _tmpReplyToMsgId: Long?
          if (_stmt.isNull(_columnIndexOfReplyToMsgId)) {
            _tmpReplyToMsgId = null
          } else {
            _tmpReplyToMsgId = _stmt.getLong(_columnIndexOfReplyToMsgId)
          }
          val _tmpReplyToContent: String?
          if (_stmt.isNull(_columnIndexOfReplyToContent)) {
            _tmpReplyToContent = null
          } else {
            _tmpReplyToContent = _stmt.getText(_columnIndexOfReplyToContent)
          }
          val _tmpReplyToSenderUid: String?
          if (_stmt.isNull(_columnIndexOfReplyToSenderUid)) {
            _tmpReplyToSenderUid = null
          } else {
            _tmpReplyToSenderUid = _stmt.getText(_columnIndexOfReplyToSenderUid)
          }
          val _tmpReplyToSenderName: String?
          if (_stmt.isNull(_columnIndexOfReplyToSenderName)) {
            _tmpReplyToSenderName = null
          } else {
            _tmpReplyToSenderName = _stmt.getText(_columnIndexOfReplyToSenderName)
          }
          val _tmpReplyToMsgType: String?
          if (_stmt.isNull(_columnIndexOfReplyToMsgType)) {
            _tmpReplyToMsgType = null
          } else {
            _tmpReplyToMsgType = _stmt.getText(_columnIndexOfReplyToMsgType)
          }
          // seq may be NULL in the table and is returned as null, not 0; getOldestSeq and
          // getOrderedSeqs filter such rows out instead of reading them.
          val _tmpSeq: Long?
          if (_stmt.isNull(_columnIndexOfSeq)) {
            _tmpSeq = null
          } else {
            _tmpSeq = _stmt.getLong(_columnIndexOfSeq)
          }
          // isAtAll uses the same non-zero-is-true rule as isOutgoing; _tmp_1 only keeps its name
          // apart from _tmp.
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfIsAtAll).toInt()
          val _tmpIsAtAll: Boolean
          _tmpIsAtAll = _tmp_1 != 0
          // atUids comes back as one raw String or null; nothing here splits it into separate
          // uids.
          val _tmpAtUids: String?
          if (_stmt.isNull(_columnIndexOfAtUids)) {
            _tmpAtUids = null
          } else {
            _tmpAtUids = _stmt.getText(_columnIndexOfAtUids)
          }
          val _tmpFileId: String?
          if (_stmt.isNull(_columnIndexOfFileId)) {
            _tmpFileId = null
          } else {
            _tmpFileId = _stmt.getText(_columnIndexOfFileId)
          }
          val _tmpFileUrl: String?
          if (_stmt.isNull(_columnIndexOfFileUrl)) {
            _tmpFileUrl = null
          } else {
            _tmpFileUrl = _stmt.getText(_columnIndexOfFileUrl)
          }
          // fileInfo is returned as stored text with no parsing, so its format is up to whoever
          // writes it.
          val _tmpFileInfo: String?
          if (_stmt.isNull(_columnIndexOfFileInfo)) {
            _tmpFileInfo = null
          } else {
            _tmpFileInfo = _stmt.getText(_columnIndexOfFileInfo)
          }
          val _tmpCoverFileId: String?
          if (_stmt.isNull(_columnIndexOfCoverFileId)) {
            _tmpCoverFileId = null
          } else {
            _tmpCoverFileId = _stmt.getText(_columnIndexOfCoverFileId)
          }
          val _tmpCoverUrl: String?
          if (_stmt.isNull(_columnIndexOfCoverUrl)) {
            _tmpCoverUrl = null
          } else {
            _tmpCoverUrl = _stmt.getText(_columnIndexOfCoverUrl)
          }
          // status, sendStatus and uploadProgress are read as 64-bit values and narrowed with
          // toInt, which keeps only the low 32 bits: a stored 4294967297 would come back as 1.
          val _tmpStatus: Int
          _tmpStatus = _stmt.getLong(_columnIndexOfStatus).toInt()
          val _tmpSendStatus: Int
          _tmpSendStatus = _stmt.getLong(_columnIndexOfSendStatus).toInt()
          // recallUid and recallTime are read separately, so one can be null while the other is
          // set.
          val _tmpRecallUid: String?
          if (_stmt.isNull(_columnIndexOfRecallUid)) {
            _tmpRecallUid = null
          } else {
            _tmpRecallUid = _stmt.getText(_columnIndexOfRecallUid)
          }
          val _tmpRecallTime: Long?
          if (_stmt.isNull(_columnIndexOfRecallTime)) {
            _tmpRecallTime = null
          } else {
            _tmpRecallTime = _stmt.getLong(_columnIndexOfRecallTime)
          }
          val _tmpLocalPath: String?
          if (_stmt.isNull(_columnIndexOfLocalPath)) {
            _tmpLocalPath = null
          } else {
            _tmpLocalPath = _stmt.getText(_columnIndexOfLocalPath)
          }
          val _tmpThumbnailLocalPath: String?
          if (_stmt.isNull(_columnIndexOfThumbnailLocalPath)) {
            _tmpThumbnailLocalPath = null
          } else {
            _tmpThumbnailLocalPath = _stmt.getText(_columnIndexOfThumbnailLocalPath)
          }
          // uploadProgress is non-null, so a row always carries some number here, with no range
          // check on it.
          val _tmpUploadProgress: Int
          _tmpUploadProgress = _stmt.getLong(_columnIndexOfUploadProgress).toInt()
          val _tmpErrorMessage: String?
          if (_stmt.isNull(_columnIndexOfErrorMessage)) {
            _tmpErrorMessage = null
          } else {
            _tmpErrorMessage = _stmt.getText(_columnIndexOfErrorMessage)
          }
          // createTime is non-null and is the first sort key of this query.
          val _tmpCreateTime: Long
          _tmpCreateTime = _stmt.getLong(_columnIndexOfCreateTime)
          // Arguments go to the 34-parameter constructor by position in column order. If fields of
          // ImMessageEntity are reordered, this call has to follow, because swapping two String or
          // two Long fields would still compile and put values in the wrong fields.
          _item =
              ImMessageEntity(_tmpLocalId,_tmpMsgId,_tmpClientMsgId,_tmpSessionId,_tmpSenderUid,_tmpSenderNickname,_tmpSenderDisplayNickname,_tmpSenderShortName,_tmpSenderAvatar,_tmpIsOutgoing,_tmpMsgType,_tmpContent,_tmpReplyToMsgId,_tmpReplyToContent,_tmpReplyToSenderUid,_tmpReplyToSenderName,_tmpReplyToMsgType,_tmpSeq,_tmpIsAtAll,_tmpAtUids,_tmpFileId,_tmpFileUrl,_tmpFileInfo,_tmpCoverFileId,_tmpCoverUrl,_tmpStatus,_tmpSendStatus,_tmpRecallUid,_tmpRecallTime,_tmpLocalPath,_tmpThumbnailLocalPath,_tmpUploadProgress,_tmpErrorMessage,_tmpCreateTime)
          _result.add(_item)
        }
        // The list is the block's value, which createFlow emits; the finally below closes the
        // statement before that value leaves the block.
        _result
      } finally {
        // Closing releases the prepared statement on every path, whether the mapping finished or
        // threw.
        _stmt.close()
      }
    }
  }

  /**
   * Rows come back newest first, by seq and then localId as a tie-break, so a caller that
   * wants chronological order has to reverse the list. The limit is passed to SQLite as is. In
   * SQLite a negative LIMIT means no limit, and 0 returns an empty list.
   */
  public override fun observeRecentMessages(sessionId: String, limit: Int): Flow<List<ImMessageEntity>> {
    // In SQLite a NULL seq sorts after all numbered rows under DESC. With limit 20 and 25 rows
    // that have a seq, no row without a seq is returned; such rows appear only once the numbered
    // rows run out before the limit.
    val _sql: String = """
        |
        |        SELECT * FROM im_message
        |        WHERE sessionId = ?
        |        ORDER BY seq DESC, localId DESC
        |        LIMIT ?
        |        
        """.trimMargin()
    // Watches the same table as observeMessages, so any write to im_message re-runs this query
    // with the sessionId and limit captured when the Flow was created.
    return createFlow(__db, false, arrayOf("im_message")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // sessionId fills parameter 1 and limit parameter 2, in the order of the ? marks in the
        // WHERE and LIMIT clauses. limit is widened to Long because bindLong is the only integer
        // bind used.
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, sessionId)
        _argIndex = 2
        _stmt.bindLong(_argIndex, limit.toLong())
        // Same column set and conversion as observeMessages. A change to the table's columns must
        // be made in every reading method here, since each one repeats its own lookup and mapping.
        val _columnIndexOfLocalId: Int = getColumnIndexOrThrow(_stmt, "localId")
        val _columnIndexOfMsgId: Int = getColumnIndexOrThrow(_stmt, "msgId")
        val _columnIndexOfClientMsgId: Int = getColumnIndexOrThrow(_stmt, "clientMsgId")
        val _columnIndexOfSessionId: Int = getColumnIndexOrThrow(_stmt, "sessionId")
        val _columnIndexOfSenderUid: Int = getColumnIndexOrThrow(_stmt, "senderUid")
        val _columnIndexOfSenderNickname: Int = getColumnIndexOrThrow(_stmt, "senderNickname")
        val _columnIndexOfSenderDisplayNickname: Int = getColumnIndexOrThrow(_stmt, "senderDisplayNickname")
        val _columnIndexOfSenderShortName: Int = getColumnIndexOrThrow(_stmt, "senderShortName")
        val _columnIndexOfSenderAvatar: Int = getColumnIndexOrThrow(_stmt, "senderAvatar")
        val _columnIndexOfIsOutgoing: Int = getColumnIndexOrThrow(_stmt, "isOutgoing")
        val _columnIndexOfMsgType: Int = getColumnIndexOrThrow(_stmt, "msgType")
        val _columnIndexOfContent: Int = getColumnIndexOrThrow(_stmt, "content")
        val _columnIndexOfReplyToMsgId: Int = getColumnIndexOrThrow(_stmt, "replyToMsgId")
        val _columnIndexOfReplyToContent: Int = getColumnIndexOrThrow(_stmt, "replyToContent")
        val _columnIndexOfReplyToSenderUid: Int = getColumnIndexOrThrow(_stmt, "replyToSenderUid")
        val _columnIndexOfReplyToSenderName: Int = getColumnIndexOrThrow(_stmt, "replyToSenderName")
        val _columnIndexOfReplyToMsgType: Int = getColumnIndexOrThrow(_stmt, "replyToMsgType")
        val _columnIndexOfSeq: Int = getColumnIndexOrThrow(_stmt, "seq")
        val _columnIndexOfIsAtAll: Int = getColumnIndexOrThrow(_stmt, "isAtAll")
        val _columnIndexOfAtUids: Int = getColumnIndexOrThrow(_stmt, "atUids")
        val _columnIndexOfFileId: Int = getColumnIndexOrThrow(_stmt, "fileId")
        val _columnIndexOfFileUrl: Int = getColumnIndexOrThrow(_stmt, "fileUrl")
        val _columnIndexOfFileInfo: Int = getColumnIndexOrThrow(_stmt, "fileInfo")
        val _columnIndexOfCoverFileId: Int = getColumnIndexOrThrow(_stmt, "coverFileId")
        val _columnIndexOfCoverUrl: Int = getColumnIndexOrThrow(_stmt, "coverUrl")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfSendStatus: Int = getColumnIndexOrThrow(_stmt, "sendStatus")
        val _columnIndexOfRecallUid: Int = getColumnIndexOrThrow(_stmt, "recallUid")
        val _columnIndexOfRecallTime: Int = getColumnIndexOrThrow(_stmt, "recallTime")
        val _columnIndexOfLocalPath: Int = getColumnIndexOrThrow(_stmt, "localPath")
        val _columnIndexOfThumbnailLocalPath: Int = getColumnIndexOrThrow(_stmt, "thumbnailLocalPath")
        val _columnIndexOfUploadProgress: Int = getColumnIndexOrThrow(_stmt, "uploadProgress")
        val _columnIndexOfErrorMessage: Int = getColumnIndexOrThrow(_stmt, "errorMessage")
        val _columnIndexOfCreateTime: Int = getColumnIndexOrThrow(_stmt, "createTime")
        // The list starts empty and stays empty when the limit is 0 or the session has no rows.
        val _result: MutableList<ImMessageEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: ImMessageEntity
          val _tmpLocalId: Long
          _tmpLocalId = _stmt.getLong(_columnIndexOfLocalId)
          val _tmpMsgId: Long?
          if (_stmt.isNull(_columnIndexOfMsgId)) {
            _tmpMsgId = null
          } else {
            _tmpMsgId = _stmt.getLong(_columnIndexOfMsgId)
          }
          val _tmpClientMsgId: String
          _tmpClientMsgId = _stmt.getText(_columnIndexOfClientMsgId)
          val _tmpSessionId: String
          _tmpSessionId = _stmt.getText(_columnIndexOfSessionId)
          val _tmpSenderUid: String
          _tmpSenderUid = _stmt.getText(_columnIndexOfSenderUid)
          val _tmpSenderNickname: String
          _tmpSenderNickname = _stmt.getText(_columnIndexOfSenderNickname)
          val _tmpSenderDisplayNickname: String
          _tmpSenderDisplayNickname = _stmt.getText(_columnIndexOfSenderDisplayNickname)
          val _tmpSenderShortName: String
          _tmpSenderShortName = _stmt.getText(_columnIndexOfSenderShortName)
          val _tmpSenderAvatar: String
          _tmpSenderAvatar = _stmt.getText(_columnIndexOfSenderAvatar)
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsOutgoing).toInt()
          val _tmpIsOutgoing: Boolean
          _tmpIsOutgoing = _tmp != 0
          val _tmpMsgType: String
          _tmpMsgType = _stmt.getText(_columnIndexOfMsgType)
          val _tmpContent: String
          _tmpContent = _stmt.getText(_columnIndexOfContent)
          val _tmpReplyToMsgId: Long?
          if (_stmt.isNull(_columnIndexOfReplyToMsgId)) {
            _tmpReplyToMsgId = null
          } else {
            _tmpReplyToMsgId = _stmt.getLong(_columnIndexOfReplyToMsgId)
          }
          val _tmpReplyToContent: String?
          if (_stmt.isNull(_columnIndexOfReplyToContent)) {
            _tmpReplyToContent = null
          } else {
            _tmpReplyToContent = _stmt.getText(_columnIndexOfReplyToContent)
          }
          val _tmpReplyToSenderUid: String?
          if (_stmt.isNull(_columnIndexOfReplyToSenderUid)) {
            _tmpReplyToSenderUid = null
          } else {
            _tmpReplyToSenderUid = _stmt.getText(_columnIndexOfReplyToSenderUid)
          }
          val _tmpReplyToSenderName: String?
          if (_stmt.isNull(_columnIndexOfReplyToSenderName)) {
            _tmpReplyToSenderName = null
          } else {
            _tmpReplyToSenderName = _stmt.getText(_columnIndexOfReplyToSenderName)
          }
          val _tmpReplyToMsgType: String?
          if (_stmt.isNull(_columnIndexOfReplyToMsgType)) {
            _tmpReplyToMsgType = null
          } else {
            _tmpReplyToMsgType = _stmt.getText(_columnIndexOfReplyToMsgType)
          }
          // seq drives the ORDER BY yet is still read as nullable, so a row without a seq maps
          // with seq null.
          val _tmpSeq: Long?
          if (_stmt.isNull(_columnIndexOfSeq)) {
            _tmpSeq = null
          } else {
            _tmpSeq = _stmt.getLong(_columnIndexOfSeq)
          }
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfIsAtAll).toInt()
          val _tmpIsAtAll: Boolean
          _tmpIsAtAll = _tmp_1 != 0
          val _tmpAtUids: String?
          if (_stmt.isNull(_columnIndexOfAtUids)) {
            _tmpAtUids = null
          } else {
            _tmpAtUids = _stmt.getText(_columnIndexOfAtUids)
          }
          val _tmpFileId: String?
          if (_stmt.isNull(_columnIndexOfFileId)) {
            _tmpFileId = null
          } else {
            _tmpFileId = _stmt.getText(_columnIndexOfFileId)
          }
          val _tmpFileUrl: String?
          if (_stmt.isNull(_columnIndexOfFileUrl)) {
            _tmpFileUrl = null
          } else {
            _tmpFileUrl = _stmt.getText(_columnIndexOfFileUrl)
          }
          val _tmpFileInfo: String?
          if (_stmt.isNull(_columnIndexOfFileInfo)) {
            _tmpFileInfo = null
          } else {
            _tmpFileInfo = _stmt.getText(_columnIndexOfFileInfo)
          }
          val _tmpCoverFileId: String?
          if (_stmt.isNull(_columnIndexOfCoverFileId)) {
            _tmpCoverFileId = null
          } else {
            _tmpCoverFileId = _stmt.getText(_columnIndexOfCoverFileId)
          }
          val _tmpCoverUrl: String?
          if (_stmt.isNull(_columnIndexOfCoverUrl)) {
            _tmpCoverUrl = null
          } else {
            _tmpCoverUrl = _stmt.getText(_columnIndexOfCoverUrl)
          }
          val _tmpStatus: Int
          _tmpStatus = _stmt.getLong(_columnIndexOfStatus).toInt()
          val _tmpSendStatus: Int
          _tmpSendStatus = _stmt.getLong(_columnIndexOfSendStatus).toInt()
          val _tmpRecallUid: String?
          if (_stmt.isNull(_columnIndexOfRecallUid)) {
            _tmpRecallUid = null
          } else {
            _tmpRecallUid = _stmt.getText(_columnIndexOfRecallUid)
          }
          val _tmpRecallTime: Long?
          if (_stmt.isNull(_columnIndexOfRecallTime)) {
            _tmpRecallTime = null
          } else {
            _tmpRecallTime = _stmt.getLong(_columnIndexOfRecallTime)
          }
          val _tmpLocalPath: String?
          if (_stmt.isNull(_columnIndexOfLocalPath)) {
            _tmpLocalPath = null
          } else {
            _tmpLocalPath = _stmt.getText(_columnIndexOfLocalPath)
          }
          val _tmpThumbnailLocalPath: String?
          if (_stmt.isNull(_columnIndexOfThumbnailLocalPath)) {
            _tmpThumbnailLocalPath = null
          } else {
            _tmpThumbnailLocalPath = _stmt.getText(_columnIndexOfThumbnailLocalPath)
          }
          val _tmpUploadProgress: Int
          _tmpUploadProgress = _stmt.getLong(_columnIndexOfUploadProgress).toInt()
          val _tmpErrorMessage: String?
          if (_stmt.isNull(_columnIndexOfErrorMessage)) {
            _tmpErrorMessage = null
          } else {
            _tmpErrorMessage = _stmt.getText(_columnIndexOfErrorMessage)
          }
          val _tmpCreateTime: Long
          _tmpCreateTime = _stmt.getLong(_columnIndexOfCreateTime)
          _item =
              ImMessageEntity(_tmpLocalId,_tmpMsgId,_tmpClientMsgId,_tmpSessionId,_tmpSenderUid,_tmpSenderNickname,_tmpSenderDisplayNickname,_tmpSenderShortName,_tmpSenderAvatar,_tmpIsOutgoing,_tmpMsgType,_tmpContent,_tmpReplyToMsgId,_tmpReplyToContent,_tmpReplyToSenderUid,_tmpReplyToSenderName,_tmpReplyToMsgType,_tmpSeq,_tmpIsAtAll,_tmpAtUids,_tmpFileId,_tmpFileUrl,_tmpFileInfo,_tmpCoverFileId,_tmpCoverUrl,_tmpStatus,_tmpSendStatus,_tmpRecallUid,_tmpRecallTime,_tmpLocalPath,_tmpThumbnailLocalPath,_tmpUploadProgress,_tmpErrorMessage,_tmpCreateTime)
          _result.add(_item)
        }
        // The list keeps the descending order from SQL; nothing here reverses it.
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Emits the current number of rows for one session, then a new number after every write to
   * im_message. A change in another session re-emits the same count.
   */
  public override fun observeMessageCount(sessionId: String): Flow<Int> {
    // No ORDER BY or LIMIT is needed, because the aggregate produces one value.
    val _sql: String = "SELECT COUNT(*) FROM im_message WHERE sessionId = ?"
    return createFlow(__db, false, arrayOf("im_message")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, sessionId)
        val _result: Int
        // COUNT(*) without GROUP BY always returns exactly one row, so an empty session gives 0
        // through that row. The else branch only covers a query that yields no row at all.
        if (_stmt.step()) {
          val _tmp: Int
          // Column 0 is the only column. The count is narrowed to Int, which is exact up to
          // Int.MAX_VALUE rows.
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * One-shot form of observeMessageCount. It runs read-only and outside a transaction, so two
   * separate calls, or this count and a later read, can see different data if a write lands
   * between them.
   */
  public override suspend fun countMessages(sessionId: String): Int = performSuspending(__db, true, false) { _connection ->
    val _sql: String = "SELECT COUNT(*) FROM im_message WHERE sessionId = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, sessionId)
      val _result: Int
      // The same single-row COUNT result as the Flow version, read from column 0.
      if (_stmt.step()) {
        val _tmp: Int
        _tmp = _stmt.getLong(0).toInt()
        _result = _tmp
      } else {
        // Falls back to 0 on the no-row path, matching observeMessageCount.
        _result = 0
      }
      _result
    } finally {
      _stmt.close()
    }
  }

  /**
   * Looks up one row by clientMsgId across all sessions, since the WHERE has no sessionId, and
   * returns null when nothing matches.
   */
  public override suspend fun getByClientMsgId(clientMsgId: String): ImMessageEntity? = performSuspending(__db, true, false) { _connection ->
    val _sql: String = "SELECT * FROM im_message WHERE clientMsgId = ? LIMIT 1"
    // The query uses LIMIT 1 with no ORDER BY, so if two rows share a clientMsgId, SQLite decides
    // which of them is returned.
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, clientMsgId)
      // Columns are resolved before the first step, so a missing column throws even for a lookup
      // that would have returned null.
      val _columnIndexOfLocalId: Int = getColumnIndexOrThrow(_stmt, "localId")
      val _columnIndexOfMsgId: Int = getColumnIndexOrThrow(_stmt, "msgId")
      val _columnIndexOfClientMsgId: Int = getColumnIndexOrThrow(_stmt, "clientMsgId")
      val _columnIndexOfSessionId: Int = getColumnIndexOrThrow(_stmt, "sessionId")
      val _columnIndexOfSenderUid: Int = getColumnIndexOrThrow(_stmt, "senderUid")
      val _columnIndexOfSenderNickname: Int = getColumnIndexOrThrow(_stmt, "senderNickname")
      val _columnIndexOfSenderDisplayNickname: Int = getColumnIndexOrThrow(_stmt, "senderDisplayNickname")
      val _columnIndexOfSenderShortName: Int = getColumnIndexOrThrow(_stmt, "senderShortName")
      val _columnIndexOfSenderAvatar: Int = getColumnIndexOrThrow(_stmt, "senderAvatar")
      val _columnIndexOfIsOutgoing: Int = getColumnIndexOrThrow(_stmt, "isOutgoing")
      val _columnIndexOfMsgType: Int = getColumnIndexOrThrow(_stmt, "msgType")
      val _columnIndexOfContent: Int = getColumnIndexOrThrow(_stmt, "content")
      val _columnIndexOfReplyToMsgId: Int = getColumnIndexOrThrow(_stmt, "replyToMsgId")
      val _columnIndexOfReplyToContent: Int = getColumnIndexOrThrow(_stmt, "replyToContent")
      val _columnIndexOfReplyToSenderUid: Int = getColumnIndexOrThrow(_stmt, "replyToSenderUid")
      val _columnIndexOfReplyToSenderName: Int = getColumnIndexOrThrow(_stmt, "replyToSenderName")
      val _columnIndexOfReplyToMsgType: Int = getColumnIndexOrThrow(_stmt, "replyToMsgType")
      val _columnIndexOfSeq: Int = getColumnIndexOrThrow(_stmt, "seq")
      val _columnIndexOfIsAtAll: Int = getColumnIndexOrThrow(_stmt, "isAtAll")
      val _columnIndexOfAtUids: Int = getColumnIndexOrThrow(_stmt, "atUids")
      val _columnIndexOfFileId: Int = getColumnIndexOrThrow(_stmt, "fileId")
      val _columnIndexOfFileUrl: Int = getColumnIndexOrThrow(_stmt, "fileUrl")
      val _columnIndexOfFileInfo: Int = getColumnIndexOrThrow(_stmt, "fileInfo")
      val _columnIndexOfCoverFileId: Int = getColumnIndexOrThrow(_stmt, "coverFileId")
      val _columnIndexOfCoverUrl: Int = getColumnIndexOrThrow(_stmt, "coverUrl")
      val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
      val _columnIndexOfSendStatus: Int = getColumnIndexOrThrow(_stmt, "sendStatus")
      val _columnIndexOfRecallUid: Int = getColumnIndexOrThrow(_stmt, "recallUid")
      val _columnIndexOfRecallTime: Int = getColumnIndexOrThrow(_stmt, "recallTime")
      val _columnIndexOfLocalPath: Int = getColumnIndexOrThrow(_stmt, "localPath")
      val _columnIndexOfThumbnailLocalPath: Int = getColumnIndexOrThrow(_stmt, "thumbnailLocalPath")
      val _columnIndexOfUploadProgress: Int = getColumnIndexOrThrow(_stmt, "uploadProgress")
      val _columnIndexOfErrorMessage: Int = getColumnIndexOrThrow(_stmt, "errorMessage")
      val _columnIndexOfCreateTime: Int = getColumnIndexOrThrow(_stmt, "createTime")
      // The result is assigned on exactly one branch, so it is either a fully built entity or
      // null.
      val _result: ImMessageEntity?
      if (_stmt.step()) {
        val _tmpLocalId: Long
        _tmpLocalId = _stmt.getLong(_columnIndexOfLocalId)
        val _tmpMsgId: Long?
        if (_stmt.isNull(_columnIndexOfMsgId)) {
          _tmpMsgId = null
        } else {
          _tmpMsgId = _stmt.getLong(_columnIndexOfMsgId)
        }
        val _tmpClientMsgId: String
        _tmpClientMsgId = _stmt.getText(_columnIndexOfClientMsgId)
        val _tmpSessionId: String
        _tmpSessionId = _stmt.getText(_columnIndexOfSessionId)
        val _tmpSenderUid: String
        _tmpSenderUid = _stmt.getText(_columnIndexOfSenderUid)
        val _tmpSenderNickname: String
        _tmpSenderNickname = _stmt.getText(_columnIndexOfSenderNickname)
        val _tmpSenderDisplayNickname: String
        _tmpSenderDisplayNickname = _stmt.getText(_columnIndexOfSenderDisplayNickname)
        val _tmpSenderShortName: String
        _tmpSenderShortName = _stmt.getText(_columnIndexOfSenderShortName)
        val _tmpSenderAvatar: String
        _tmpSenderAvatar = _stmt.getText(_columnIndexOfSenderAvatar)
        val _tmp: Int
        _tmp = _stmt.getLong(_columnIndexOfIsOutgoing).toInt()
        val _tmpIsOutgoing: Boolean
        _tmpIsOutgoing = _tmp != 0
        val _tmpMsgType: String
        _tmpMsgType = _stmt.getText(_columnIndexOfMsgType)
        val _tmpContent: String
        _tmpContent = _stmt.getText(_columnIndexOfContent)
        val _tmpReplyToMsgId: Long?
        if (_stmt.isNull(_columnIndexOfReplyToMsgId)) {
          _tmpReplyToMsgId = null
        } else {
          _tmpReplyToMsgId = _stmt.getLong(_columnIndexOfReplyToMsgId)
        }
        val _tmpReplyToContent: String?
        if (_stmt.isNull(_columnIndexOfReplyToContent)) {
          _tmpReplyToContent = null
        } else {
          _tmpReplyToContent = _stmt.getText(_columnIndexOfReplyToContent)
        }
        val _tmpReplyToSenderUid: String?
        if (_stmt.isNull(_columnIndexOfReplyToSenderUid)) {
          _tmpReplyToSenderUid = null
        } else {
          _tmpReplyToSenderUid = _stmt.getText(_columnIndexOfReplyToSenderUid)
        }
        val _tmpReplyToSenderName: String?
        if (_stmt.isNull(_columnIndexOfReplyToSenderName)) {
          _tmpReplyToSenderName = null
        } else {
          _tmpReplyToSenderName = _stmt.getText(_columnIndexOfReplyToSenderName)
        }
        val _tmpReplyToMsgType: String?
        if (_stmt.isNull(_columnIndexOfReplyToMsgType)) {
          _tmpReplyToMsgType = null
        } else {
          _tmpReplyToMsgType = _stmt.getText(_columnIndexOfReplyToMsgType)
        }
        val _tmpSeq: Long?
        if (_stmt.isNull(_columnIndexOfSeq)) {
          _tmpSeq = null
        } else {
          _tmpSeq = _stmt.getLong(_columnIndexOfSeq)
        }
        val _tmp_1: Int
        _tmp_1 = _stmt.getLong(_columnIndexOfIsAtAll).toInt()
        val _tmpIsAtAll: Boolean
        _tmpIsAtAll = _tmp_1 != 0
        val _tmpAtUids: String?
        if (_stmt.isNull(_columnIndexOfAtUids)) {
          _tmpAtUids = null
        } else {
          _tmpAtUids = _stmt.getText(_columnIndexOfAtUids)
        }
        val _tmpFileId: String?
        if (_stmt.isNull(_columnIndexOfFileId)) {
          _tmpFileId = null
        } else {
          _tmpFileId = _stmt.getText(_columnIndexOfFileId)
        }
        val _tmpFileUrl: String?
        if (_stmt.isNull(_columnIndexOfFileUrl)) {
          _tmpFileUrl = null
        } else {
          _tmpFileUrl = _stmt.getText(_columnIndexOfFileUrl)
        }
        val _tmpFileInfo: String?
        if (_stmt.isNull(_columnIndexOfFileInfo)) {
          _tmpFileInfo = null
        } else {
          _tmpFileInfo = _stmt.getText(_columnIndexOfFileInfo)
        }
        val _tmpCoverFileId: String?
        if (_stmt.isNull(_columnIndexOfCoverFileId)) {
          _tmpCoverFileId = null
        } else {
          _tmpCoverFileId = _stmt.getText(_columnIndexOfCoverFileId)
        }
        val _tmpCoverUrl: String?
        if (_stmt.isNull(_columnIndexOfCoverUrl)) {
          _tmpCoverUrl = null
        } else {
          _tmpCoverUrl = _stmt.getText(_columnIndexOfCoverUrl)
        }
        val _tmpStatus: Int
        _tmpStatus = _stmt.getLong(_columnIndexOfStatus).toInt()
        val _tmpSendStatus: Int
        _tmpSendStatus = _stmt.getLong(_columnIndexOfSendStatus).toInt()
        val _tmpRecallUid: String?
        if (_stmt.isNull(_columnIndexOfRecallUid)) {
          _tmpRecallUid = null
        } else {
          _tmpRecallUid = _stmt.getText(_columnIndexOfRecallUid)
        }
        val _tmpRecallTime: Long?
        if (_stmt.isNull(_columnIndexOfRecallTime)) {
          _tmpRecallTime = null
        } else {
          _tmpRecallTime = _stmt.getLong(_columnIndexOfRecallTime)
        }
        val _tmpLocalPath: String?
        if (_stmt.isNull(_columnIndexOfLocalPath)) {
          _tmpLocalPath = null
        } else {
          _tmpLocalPath = _stmt.getText(_columnIndexOfLocalPath)
        }
        val _tmpThumbnailLocalPath: String?
        if (_stmt.isNull(_columnIndexOfThumbnailLocalPath)) {
          _tmpThumbnailLocalPath = null
        } else {
          _tmpThumbnailLocalPath = _stmt.getText(_columnIndexOfThumbnailLocalPath)
        }
        val _tmpUploadProgress: Int
        _tmpUploadProgress = _stmt.getLong(_columnIndexOfUploadProgress).toInt()
        val _tmpErrorMessage: String?
        if (_stmt.isNull(_columnIndexOfErrorMessage)) {
          _tmpErrorMessage = null
        } else {
          _tmpErrorMessage = _stmt.getText(_columnIndexOfErrorMessage)
        }
        val _tmpCreateTime: Long
        _tmpCreateTime = _stmt.getLong(_columnIndexOfCreateTime)
        // Only the first row is read; at most one exists because of LIMIT 1.
        _result =
            ImMessageEntity(_tmpLocalId,_tmpMsgId,_tmpClientMsgId,_tmpSessionId,_tmpSenderUid,_tmpSenderNickname,_tmpSenderDisplayNickname,_tmpSenderShortName,_tmpSenderAvatar,_tmpIsOutgoing,_tmpMsgType,_tmpContent,_tmpReplyToMsgId,_tmpReplyToContent,_tmpReplyToSenderUid,_tmpReplyToSenderName,_tmpReplyToMsgType,_tmpSeq,_tmpIsAtAll,_tmpAtUids,_tmpFileId,_tmpFileUrl,_tmpFileInfo,_tmpCoverFileId,_tmpCoverUrl,_tmpStatus,_tmpSendStatus,_tmpRecallUid,_tmpRecallTime,_tmpLocalPath,_tmpThumbnailLocalPath,_tmpUploadProgress,_tmpErrorMessage,_tmpCreateTime)
      } else {
        // No matching row gives null rather than an exception.
        _result = null
      }
      _result
    } finally {
      _stmt.close()
    }
  }

  /**
   * The SQL is built outside performSuspending because the number of ? marks depends on the list
   * size. With ids a, b and c the text ends in IN (?,?,?).
   */
  public override suspend fun getByClientMsgIds(clientMsgIds: List<String>): List<ImMessageEntity> {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("SELECT * FROM im_message WHERE clientMsgId IN (")
    // The size read here fixes the placeholder count, so the list must not change between this
    // line and the bind loop.
    val _inputSize: Int = clientMsgIds.size
    // An empty list gives IN (), which SQLite treats as an empty set, so the result is an empty
    // list. A list longer than SQLite's host-parameter limit makes prepare throw.
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    // Runs read-only with no transaction, and reads across all sessions.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // Ids bind in list order starting at index 1, one per placeholder, so the bind count
        // always equals the placeholder count built above.
        for (_item: String in clientMsgIds) {
          _stmt.bindText(_argIndex, _item)
          _argIndex++
        }
        val _columnIndexOfLocalId: Int = getColumnIndexOrThrow(_stmt, "localId")
        val _columnIndexOfMsgId: Int = getColumnIndexOrThrow(_stmt, "msgId")
        val _columnIndexOfClientMsgId: Int = getColumnIndexOrThrow(_stmt, "clientMsgId")
        val _columnIndexOfSessionId: Int = getColumnIndexOrThrow(_stmt, "sessionId")
        val _columnIndexOfSenderUid: Int = getColumnIndexOrThrow(_stmt, "senderUid")
        val _columnIndexOfSenderNickname: Int = getColumnIndexOrThrow(_stmt, "senderNickname")
        val _columnIndexOfSenderDisplayNickname: Int = getColumnIndexOrThrow(_stmt, "senderDisplayNickname")
        val _columnIndexOfSenderShortName: Int = getColumnIndexOrThrow(_stmt, "senderShortName")
        val _columnIndexOfSenderAvatar: Int = getColumnIndexOrThrow(_stmt, "senderAvatar")
        val _columnIndexOfIsOutgoing: Int = getColumnIndexOrThrow(_stmt, "isOutgoing")
        val _columnIndexOfMsgType: Int = getColumnIndexOrThrow(_stmt, "msgType")
        val _columnIndexOfContent: Int = getColumnIndexOrThrow(_stmt, "content")
        val _columnIndexOfReplyToMsgId: Int = getColumnIndexOrThrow(_stmt, "replyToMsgId")
        val _columnIndexOfReplyToContent: Int = getColumnIndexOrThrow(_stmt, "replyToContent")
        val _columnIndexOfReplyToSenderUid: Int = getColumnIndexOrThrow(_stmt, "replyToSenderUid")
        val _columnIndexOfReplyToSenderName: Int = getColumnIndexOrThrow(_stmt, "replyToSenderName")
        val _columnIndexOfReplyToMsgType: Int = getColumnIndexOrThrow(_stmt, "replyToMsgType")
        val _columnIndexOfSeq: Int = getColumnIndexOrThrow(_stmt, "seq")
        val _columnIndexOfIsAtAll: Int = getColumnIndexOrThrow(_stmt, "isAtAll")
        val _columnIndexOfAtUids: Int = getColumnIndexOrThrow(_stmt, "atUids")
        val _columnIndexOfFileId: Int = getColumnIndexOrThrow(_stmt, "fileId")
        val _columnIndexOfFileUrl: Int = getColumnIndexOrThrow(_stmt, "fileUrl")
        val _columnIndexOfFileInfo: Int = getColumnIndexOrThrow(_stmt, "fileInfo")
        val _columnIndexOfCoverFileId: Int = getColumnIndexOrThrow(_stmt, "coverFileId")
        val _columnIndexOfCoverUrl: Int = getColumnIndexOrThrow(_stmt, "coverUrl")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfSendStatus: Int = getColumnIndexOrThrow(_stmt, "sendStatus")
        val _columnIndexOfRecallUid: Int = getColumnIndexOrThrow(_stmt, "recallUid")
        val _columnIndexOfRecallTime: Int = getColumnIndexOrThrow(_stmt, "recallTime")
        val _columnIndexOfLocalPath: Int = getColumnIndexOrThrow(_stmt, "localPath")
        val _columnIndexOfThumbnailLocalPath: Int = getColumnIndexOrThrow(_stmt, "thumbnailLocalPath")
        val _columnIndexOfUploadProgress: Int = getColumnIndexOrThrow(_stmt, "uploadProgress")
        val _columnIndexOfErrorMessage: Int = getColumnIndexOrThrow(_stmt, "errorMessage")
        val _columnIndexOfCreateTime: Int = getColumnIndexOrThrow(_stmt, "createTime")
        // Rows come back in whatever order SQLite produces them, not the order of clientMsgIds. A
        // repeated id in the list does not repeat its row: a list of a and a returns one row for
        // a. Callers have to match results by clientMsgId.
        val _result: MutableList<ImMessageEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item_1: ImMessageEntity
          val _tmpLocalId: Long
          _tmpLocalId = _stmt.getLong(_columnIndexOfLocalId)
          val _tmpMsgId: Long?
          if (_stmt.isNull(_columnIndexOfMsgId)) {
            _tmpMsgId = null
          } else {
            _tmpMsgId = _stmt.getLong(_columnIndexOfMsgId)
          }
          val _tmpClientMsgId: String
          _tmpClientMsgId = _stmt.getText(_columnIndexOfClientMsgId)
          val _tmpSessionId: String
          _tmpSessionId = _stmt.getText(_columnIndexOfSessionId)
          val _tmpSenderUid: String
          _tmpSenderUid = _stmt.getText(_columnIndexOfSenderUid)
          val _tmpSenderNickname: String
          _tmpSenderNickname = _stmt.getText(_columnIndexOfSenderNickname)
          val _tmpSenderDisplayNickname: String
          _tmpSenderDisplayNickname = _stmt.getText(_columnIndexOfSenderDisplayNickname)
          val _tmpSenderShortName: String
          _tmpSenderShortName = _stmt.getText(_columnIndexOfSenderShortName)
          val _tmpSenderAvatar: String
          _tmpSenderAvatar = _stmt.getText(_columnIndexOfSenderAvatar)
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsOutgoing).toInt()
          val _tmpIsOutgoing: Boolean
          _tmpIsOutgoing = _tmp != 0
          val _tmpMsgType: String
          _tmpMsgType = _stmt.getText(_columnIndexOfMsgType)
          val _tmpContent: String
          _tmpContent = _stmt.getText(_columnIndexOfContent)
          val _tmpReplyToMsgId: Long?
          if (_stmt.isNull(_columnIndexOfReplyToMsgId)) {
            _tmpReplyToMsgId = null
          } else {
            _tmpReplyToMsgId = _stmt.getLong(_columnIndexOfReplyToMsgId)
          }
          val _tmpReplyToContent: String?
          if (_stmt.isNull(_columnIndexOfReplyToContent)) {
            _tmpReplyToContent = null
          } else {
            _tmpReplyToContent = _stmt.getText(_columnIndexOfReplyToContent)
          }
          val _tmpReplyToSenderUid: String?
          if (_stmt.isNull(_columnIndexOfReplyToSenderUid)) {
            _tmpReplyToSenderUid = null
          } else {
            _tmpReplyToSenderUid = _stmt.getText(_columnIndexOfReplyToSenderUid)
          }
          val _tmpReplyToSenderName: String?
          if (_stmt.isNull(_columnIndexOfReplyToSenderName)) {
            _tmpReplyToSenderName = null
          } else {
            _tmpReplyToSenderName = _stmt.getText(_columnIndexOfReplyToSenderName)
          }
          val _tmpReplyToMsgType: String?
          if (_stmt.isNull(_columnIndexOfReplyToMsgType)) {
            _tmpReplyToMsgType = null
          } else {
            _tmpReplyToMsgType = _stmt.getText(_columnIndexOfReplyToMsgType)
          }
          val _tmpSeq: Long?
          if (_stmt.isNull(_columnIndexOfSeq)) {
            _tmpSeq = null
          } else {
            _tmpSeq = _stmt.getLong(_columnIndexOfSeq)
          }
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfIsAtAll).toInt()
          val _tmpIsAtAll: Boolean
          _tmpIsAtAll = _tmp_1 != 0
          val _tmpAtUids: String?
          if (_stmt.isNull(_columnIndexOfAtUids)) {
            _tmpAtUids = null
          } else {
            _tmpAtUids = _stmt.getText(_columnIndexOfAtUids)
          }
          val _tmpFileId: String?
          if (_stmt.isNull(_columnIndexOfFileId)) {
            _tmpFileId = null
          } else {
            _tmpFileId = _stmt.getText(_columnIndexOfFileId)
          }
          val _tmpFileUrl: String?
          if (_stmt.isNull(_columnIndexOfFileUrl)) {
            _tmpFileUrl = null
          } else {
            _tmpFileUrl = _stmt.getText(_columnIndexOfFileUrl)
          }
          val _tmpFileInfo: String?
          if (_stmt.isNull(_columnIndexOfFileInfo)) {
            _tmpFileInfo = null
          } else {
            _tmpFileInfo = _stmt.getText(_columnIndexOfFileInfo)
          }
          val _tmpCoverFileId: String?
          if (_stmt.isNull(_columnIndexOfCoverFileId)) {
            _tmpCoverFileId = null
          } else {
            _tmpCoverFileId = _stmt.getText(_columnIndexOfCoverFileId)
          }
          val _tmpCoverUrl: String?
          if (_stmt.isNull(_columnIndexOfCoverUrl)) {
            _tmpCoverUrl = null
          } else {
            _tmpCoverUrl = _stmt.getText(_columnIndexOfCoverUrl)
          }
          val _tmpStatus: Int
          _tmpStatus = _stmt.getLong(_columnIndexOfStatus).toInt()
          val _tmpSendStatus: Int
          _tmpSendStatus = _stmt.getLong(_columnIndexOfSendStatus).toInt()
          val _tmpRecallUid: String?
          if (_stmt.isNull(_columnIndexOfRecallUid)) {
            _tmpRecallUid = null
          } else {
            _tmpRecallUid = _stmt.getText(_columnIndexOfRecallUid)
          }
          val _tmpRecallTime: Long?
          if (_stmt.isNull(_columnIndexOfRecallTime)) {
            _tmpRecallTime = null
          } else {
            _tmpRecallTime = _stmt.getLong(_columnIndexOfRecallTime)
          }
          val _tmpLocalPath: String?
          if (_stmt.isNull(_columnIndexOfLocalPath)) {
            _tmpLocalPath = null
          } else {
            _tmpLocalPath = _stmt.getText(_columnIndexOfLocalPath)
          }
          val _tmpThumbnailLocalPath: String?
          if (_stmt.isNull(_columnIndexOfThumbnailLocalPath)) {
            _tmpThumbnailLocalPath = null
          } else {
            _tmpThumbnailLocalPath = _stmt.getText(_columnIndexOfThumbnailLocalPath)
          }
          val _tmpUploadProgress: Int
          _tmpUploadProgress = _stmt.getLong(_columnIndexOfUploadProgress).toInt()
          val _tmpErrorMessage: String?
          if (_stmt.isNull(_columnIndexOfErrorMessage)) {
            _tmpErrorMessage = null
          } else {
            _tmpErrorMessage = _stmt.getText(_columnIndexOfErrorMessage)
          }
          val _tmpCreateTime: Long
          _tmpCreateTime = _stmt.getLong(_columnIndexOfCreateTime)
          _item_1 =
              ImMessageEntity(_tmpLocalId,_tmpMsgId,_tmpClientMsgId,_tmpSessionId,_tmpSenderUid,_tmpSenderNickname,_tmpSenderDisplayNickname,_tmpSenderShortName,_tmpSenderAvatar,_tmpIsOutgoing,_tmpMsgType,_tmpContent,_tmpReplyToMsgId,_tmpReplyToContent,_tmpReplyToSenderUid,_tmpReplyToSenderName,_tmpReplyToMsgType,_tmpSeq,_tmpIsAtAll,_tmpAtUids,_tmpFileId,_tmpFileUrl,_tmpFileInfo,_tmpCoverFileId,_tmpCoverUrl,_tmpStatus,_tmpSendStatus,_tmpRecallUid,_tmpRecallTime,_tmpLocalPath,_tmpThumbnailLocalPath,_tmpUploadProgress,_tmpErrorMessage,_tmpCreateTime)
          _result.add(_item_1)
        }
        // Ids with no row are simply absent; the list can be shorter than the input.
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Finds rows of one session whose msgId is in the list. Rows with a NULL msgId never match,
   * because NULL IN (...) is never true.
   */
  public override suspend fun getByServerMsgIds(sessionId: String, msgIds: List<Long>): List<ImMessageEntity> {
    val _stringBuilder: StringBuilder = StringBuilder()
    // sessionId is the first ? and the generated placeholders follow it. For msgIds 10, 11 and 12
    // the statement has four parameters: 1 is sessionId, and 2 to 4 are 10, 11 and 12.
    _stringBuilder.append("SELECT * FROM im_message WHERE sessionId = ? AND msgId IN (")
    val _inputSize: Int = msgIds.size
    // Empty msgIds gives IN () and no rows, even when the session has messages.
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, sessionId)
        // _argIndex is set to 2 before the loop so the first msgId lands right after sessionId.
        _argIndex = 2
        for (_item: Long in msgIds) {
          _stmt.bindLong(_argIndex, _item)
          _argIndex++
        }
        val _columnIndexOfLocalId: Int = getColumnIndexOrThrow(_stmt, "localId")
        val _columnIndexOfMsgId: Int = getColumnIndexOrThrow(_stmt, "msgId")
        val _columnIndexOfClientMsgId: Int = getColumnIndexOrThrow(_stmt, "clientMsgId")
        val _columnIndexOfSessionId: Int = getColumnIndexOrThrow(_stmt, "sessionId")
        val _columnIndexOfSenderUid: Int = getColumnIndexOrThrow(_stmt, "senderUid")
        val _columnIndexOfSenderNickname: Int = getColumnIndexOrThrow(_stmt, "senderNickname")
        val _columnIndexOfSenderDisplayNickname: Int = getColumnIndexOrThrow(_stmt, "senderDisplayNickname")
        val _columnIndexOfSenderShortName: Int = getColumnIndexOrThrow(_stmt, "senderShortName")
        val _columnIndexOfSenderAvatar: Int = getColumnIndexOrThrow(_stmt, "senderAvatar")
        val _columnIndexOfIsOutgoing: Int = getColumnIndexOrThrow(_stmt, "isOutgoing")
        val _columnIndexOfMsgType: Int = getColumnIndexOrThrow(_stmt, "msgType")
        val _columnIndexOfContent: Int = getColumnIndexOrThrow(_stmt, "content")
        val _columnIndexOfReplyToMsgId: Int = getColumnIndexOrThrow(_stmt, "replyToMsgId")
        val _columnIndexOfReplyToContent: Int = getColumnIndexOrThrow(_stmt, "replyToContent")
        val _columnIndexOfReplyToSenderUid: Int = getColumnIndexOrThrow(_stmt, "replyToSenderUid")
        val _columnIndexOfReplyToSenderName: Int = getColumnIndexOrThrow(_stmt, "replyToSenderName")
        val _columnIndexOfReplyToMsgType: Int = getColumnIndexOrThrow(_stmt, "replyToMsgType")
        val _columnIndexOfSeq: Int = getColumnIndexOrThrow(_stmt, "seq")
        val _columnIndexOfIsAtAll: Int = getColumnIndexOrThrow(_stmt, "isAtAll")
        val _columnIndexOfAtUids: Int = getColumnIndexOrThrow(_stmt, "atUids")
        val _columnIndexOfFileId: Int = getColumnIndexOrThrow(_stmt, "fileId")
        val _columnIndexOfFileUrl: Int = getColumnIndexOrThrow(_stmt, "fileUrl")
        val _columnIndexOfFileInfo: Int = getColumnIndexOrThrow(_stmt, "fileInfo")
        val _columnIndexOfCoverFileId: Int = getColumnIndexOrThrow(_stmt, "coverFileId")
        val _columnIndexOfCoverUrl: Int = getColumnIndexOrThrow(_stmt, "coverUrl")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfSendStatus: Int = getColumnIndexOrThrow(_stmt, "sendStatus")
        val _columnIndexOfRecallUid: Int = getColumnIndexOrThrow(_stmt, "recallUid")
        val _columnIndexOfRecallTime: Int = getColumnIndexOrThrow(_stmt, "recallTime")
        val _columnIndexOfLocalPath: Int = getColumnIndexOrThrow(_stmt, "localPath")
        val _columnIndexOfThumbnailLocalPath: Int = getColumnIndexOrThrow(_stmt, "thumbnailLocalPath")
        val _columnIndexOfUploadProgress: Int = getColumnIndexOrThrow(_stmt, "uploadProgress")
        val _columnIndexOfErrorMessage: Int = getColumnIndexOrThrow(_stmt, "errorMessage")
        val _columnIndexOfCreateTime: Int = getColumnIndexOrThrow(_stmt, "createTime")
        // Result order is unspecified, as in getByClientMsgIds, so callers should match rows by
        // msgId.
        val _result: MutableList<ImMessageEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item_1: ImMessageEntity
          val _tmpLocalId: Long
          _tmpLocalId = _stmt.getLong(_columnIndexOfLocalId)
          val _tmpMsgId: Long?
          if (_stmt.isNull(_columnIndexOfMsgId)) {
            _tmpMsgId = null
          } else {
            _tmpMsgId = _stmt.getLong(_columnIndexOfMsgId)
          }
          val _tmpClientMsgId: String
          _tmpClientMsgId = _stmt.getText(_columnIndexOfClientMsgId)
          val _tmpSessionId: String
          _tmpSessionId = _stmt.getText(_columnIndexOfSessionId)
          val _tmpSenderUid: String
          _tmpSenderUid = _stmt.getText(_columnIndexOfSenderUid)
          val _tmpSenderNickname: String
          _tmpSenderNickname = _stmt.getText(_columnIndexOfSenderNickname)
          val _tmpSenderDisplayNickname: String
          _tmpSenderDisplayNickname = _stmt.getText(_columnIndexOfSenderDisplayNickname)
          val _tmpSenderShortName: String
          _tmpSenderShortName = _stmt.getText(_columnIndexOfSenderShortName)
          val _tmpSenderAvatar: String
          _tmpSenderAvatar = _stmt.getText(_columnIndexOfSenderAvatar)
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsOutgoing).toInt()
          val _tmpIsOutgoing: Boolean
          _tmpIsOutgoing = _tmp != 0
          val _tmpMsgType: String
          _tmpMsgType = _stmt.getText(_columnIndexOfMsgType)
          val _tmpContent: String
          _tmpContent = _stmt.getText(_columnIndexOfContent)
          val _tmpReplyToMsgId: Long?
          if (_stmt.isNull(_columnIndexOfReplyToMsgId)) {
            _tmpReplyToMsgId = null
          } else {
            _tmpReplyToMsgId = _stmt.getLong(_columnIndexOfReplyToMsgId)
          }
          val _tmpReplyToContent: String?
          if (_stmt.isNull(_columnIndexOfReplyToContent)) {
            _tmpReplyToContent = null
          } else {
            _tmpReplyToContent = _stmt.getText(_columnIndexOfReplyToContent)
          }
          val _tmpReplyToSenderUid: String?
          if (_stmt.isNull(_columnIndexOfReplyToSenderUid)) {
            _tmpReplyToSenderUid = null
          } else {
            _tmpReplyToSenderUid = _stmt.getText(_columnIndexOfReplyToSenderUid)
          }
          val _tmpReplyToSenderName: String?
          if (_stmt.isNull(_columnIndexOfReplyToSenderName)) {
            _tmpReplyToSenderName = null
          } else {
            _tmpReplyToSenderName = _stmt.getText(_columnIndexOfReplyToSenderName)
          }
          val _tmpReplyToMsgType: String?
          if (_stmt.isNull(_columnIndexOfReplyToMsgType)) {
            _tmpReplyToMsgType = null
          } else {
            _tmpReplyToMsgType = _stmt.getText(_columnIndexOfReplyToMsgType)
          }
          val _tmpSeq: Long?
          if (_stmt.isNull(_columnIndexOfSeq)) {
            _tmpSeq = null
          } else {
            _tmpSeq = _stmt.getLong(_columnIndexOfSeq)
          }
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfIsAtAll).toInt()
          val _tmpIsAtAll: Boolean
          _tmpIsAtAll = _tmp_1 != 0
          val _tmpAtUids: String?
          if (_stmt.isNull(_columnIndexOfAtUids)) {
            _tmpAtUids = null
          } else {
            _tmpAtUids = _stmt.getText(_columnIndexOfAtUids)
          }
          val _tmpFileId: String?
          if (_stmt.isNull(_columnIndexOfFileId)) {
            _tmpFileId = null
          } else {
            _tmpFileId = _stmt.getText(_columnIndexOfFileId)
          }
          val _tmpFileUrl: String?
          if (_stmt.isNull(_columnIndexOfFileUrl)) {
            _tmpFileUrl = null
          } else {
            _tmpFileUrl = _stmt.getText(_columnIndexOfFileUrl)
          }
          val _tmpFileInfo: String?
          if (_stmt.isNull(_columnIndexOfFileInfo)) {
            _tmpFileInfo = null
          } else {
            _tmpFileInfo = _stmt.getText(_columnIndexOfFileInfo)
          }
          val _tmpCoverFileId: String?
          if (_stmt.isNull(_columnIndexOfCoverFileId)) {
            _tmpCoverFileId = null
          } else {
            _tmpCoverFileId = _stmt.getText(_columnIndexOfCoverFileId)
          }
          val _tmpCoverUrl: String?
          if (_stmt.isNull(_columnIndexOfCoverUrl)) {
            _tmpCoverUrl = null
          } else {
            _tmpCoverUrl = _stmt.getText(_columnIndexOfCoverUrl)
          }
          val _tmpStatus: Int
          _tmpStatus = _stmt.getLong(_columnIndexOfStatus).toInt()
          val _tmpSendStatus: Int
          _tmpSendStatus = _stmt.getLong(_columnIndexOfSendStatus).toInt()
          val _tmpRecallUid: String?
          if (_stmt.isNull(_columnIndexOfRecallUid)) {
            _tmpRecallUid = null
          } else {
            _tmpRecallUid = _stmt.getText(_columnIndexOfRecallUid)
          }
          val _tmpRecallTime: Long?
          if (_stmt.isNull(_columnIndexOfRecallTime)) {
            _tmpRecallTime = null
          } else {
            _tmpRecallTime = _stmt.getLong(_columnIndexOfRecallTime)
          }
          val _tmpLocalPath: String?
          if (_stmt.isNull(_columnIndexOfLocalPath)) {
            _tmpLocalPath = null
          } else {
            _tmpLocalPath = _stmt.getText(_columnIndexOfLocalPath)
          }
          val _tmpThumbnailLocalPath: String?
          if (_stmt.isNull(_columnIndexOfThumbnailLocalPath)) {
            _tmpThumbnailLocalPath = null
          } else {
            _tmpThumbnailLocalPath = _stmt.getText(_columnIndexOfThumbnailLocalPath)
          }
          val _tmpUploadProgress: Int
          _tmpUploadProgress = _stmt.getLong(_columnIndexOfUploadProgress).toInt()
          val _tmpErrorMessage: String?
          if (_stmt.isNull(_columnIndexOfErrorMessage)) {
            _tmpErrorMessage = null
          } else {
            _tmpErrorMessage = _stmt.getText(_columnIndexOfErrorMessage)
          }
          val _tmpCreateTime: Long
          _tmpCreateTime = _stmt.getLong(_columnIndexOfCreateTime)
          _item_1 =
              ImMessageEntity(_tmpLocalId,_tmpMsgId,_tmpClientMsgId,_tmpSessionId,_tmpSenderUid,_tmpSenderNickname,_tmpSenderDisplayNickname,_tmpSenderShortName,_tmpSenderAvatar,_tmpIsOutgoing,_tmpMsgType,_tmpContent,_tmpReplyToMsgId,_tmpReplyToContent,_tmpReplyToSenderUid,_tmpReplyToSenderName,_tmpReplyToMsgType,_tmpSeq,_tmpIsAtAll,_tmpAtUids,_tmpFileId,_tmpFileUrl,_tmpFileInfo,_tmpCoverFileId,_tmpCoverUrl,_tmpStatus,_tmpSendStatus,_tmpRecallUid,_tmpRecallTime,_tmpLocalPath,_tmpThumbnailLocalPath,_tmpUploadProgress,_tmpErrorMessage,_tmpCreateTime)
          _result.add(_item_1)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Fetches one row by localId across all sessions, or null when it is absent.
   */
  public override suspend fun getByLocalId(localId: Long): ImMessageEntity? = performSuspending(__db, true, false) { _connection ->
    val _sql: String = "SELECT * FROM im_message WHERE localId = ? LIMIT 1"
    // Read-only like the other single-row lookups.
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      // localId is bound as a Long; an unknown or negative id simply matches nothing.
      _stmt.bindLong(_argIndex, localId)
      val _columnIndexOfLocalId: Int = getColumnIndexOrThrow(_stmt, "localId")
      val _columnIndexOfMsgId: Int = getColumnIndexOrThrow(_stmt, "msgId")
      val _columnIndexOfClientMsgId: Int = getColumnIndexOrThrow(_stmt, "clientMsgId")
      val _columnIndexOfSessionId: Int = getColumnIndexOrThrow(_stmt, "sessionId")
      val _columnIndexOfSenderUid: Int = getColumnIndexOrThrow(_stmt, "senderUid")
      val _columnIndexOfSenderNickname: Int = getColumnIndexOrThrow(_stmt, "senderNickname")
      val _columnIndexOfSenderDisplayNickname: Int = getColumnIndexOrThrow(_stmt, "senderDisplayNickname")
      val _columnIndexOfSenderShortName: Int = getColumnIndexOrThrow(_stmt, "senderShortName")
      val _columnIndexOfSenderAvatar: Int = getColumnIndexOrThrow(_stmt, "senderAvatar")
      val _columnIndexOfIsOutgoing: Int = getColumnIndexOrThrow(_stmt, "isOutgoing")
      val _columnIndexOfMsgType: Int = getColumnIndexOrThrow(_stmt, "msgType")
      val _columnIndexOfContent: Int = getColumnIndexOrThrow(_stmt, "content")
      val _columnIndexOfReplyToMsgId: Int = getColumnIndexOrThrow(_stmt, "replyToMsgId")
      val _columnIndexOfReplyToContent: Int = getColumnIndexOrThrow(_stmt, "replyToContent")
      val _columnIndexOfReplyToSenderUid: Int = getColumnIndexOrThrow(_stmt, "replyToSenderUid")
      val _columnIndexOfReplyToSenderName: Int = getColumnIndexOrThrow(_stmt, "replyToSenderName")
      val _columnIndexOfReplyToMsgType: Int = getColumnIndexOrThrow(_stmt, "replyToMsgType")
      val _columnIndexOfSeq: Int = getColumnIndexOrThrow(_stmt, "seq")
      val _columnIndexOfIsAtAll: Int = getColumnIndexOrThrow(_stmt, "isAtAll")
      val _columnIndexOfAtUids: Int = getColumnIndexOrThrow(_stmt, "atUids")
      val _columnIndexOfFileId: Int = getColumnIndexOrThrow(_stmt, "fileId")
      val _columnIndexOfFileUrl: Int = getColumnIndexOrThrow(_stmt, "fileUrl")
      val _columnIndexOfFileInfo: Int = getColumnIndexOrThrow(_stmt, "fileInfo")
      val _columnIndexOfCoverFileId: Int = getColumnIndexOrThrow(_stmt, "coverFileId")
      val _columnIndexOfCoverUrl: Int = getColumnIndexOrThrow(_stmt, "coverUrl")
      val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
      val _columnIndexOfSendStatus: Int = getColumnIndexOrThrow(_stmt, "sendStatus")
      val _columnIndexOfRecallUid: Int = getColumnIndexOrThrow(_stmt, "recallUid")
      val _columnIndexOfRecallTime: Int = getColumnIndexOrThrow(_stmt, "recallTime")
      val _columnIndexOfLocalPath: Int = getColumnIndexOrThrow(_stmt, "localPath")
      val _columnIndexOfThumbnailLocalPath: Int = getColumnIndexOrThrow(_stmt, "thumbnailLocalPath")
      val _columnIndexOfUploadProgress: Int = getColumnIndexOrThrow(_stmt, "uploadProgress")
      val _columnIndexOfErrorMessage: Int = getColumnIndexOrThrow(_stmt, "errorMessage")
      val _columnIndexOfCreateTime: Int = getColumnIndexOrThrow(_stmt, "createTime")
      // Either a mapped entity or null; no partial result is possible.
      val _result: ImMessageEntity?
      if (_stmt.step()) {
        val _tmpLocalId: Long
        _tmpLocalId = _stmt.getLong(_columnIndexOfLocalId)
        val _tmpMsgId: Long?
        if (_stmt.isNull(_columnIndexOfMsgId)) {
          _tmpMsgId = null
        } else {
          _tmpMsgId = _stmt.getLong(_columnIndexOfMsgId)
        }
        val _tmpClientMsgId: String
        _tmpClientMsgId = _stmt.getText(_columnIndexOfClientMsgId)
        val _tmpSessionId: String
        _tmpSessionId = _stmt.getText(_columnIndexOfSessionId)
        val _tmpSenderUid: String
        _tmpSenderUid = _stmt.getText(_columnIndexOfSenderUid)
        val _tmpSenderNickname: String
        _tmpSenderNickname = _stmt.getText(_columnIndexOfSenderNickname)
        val _tmpSenderDisplayNickname: String
        _tmpSenderDisplayNickname = _stmt.getText(_columnIndexOfSenderDisplayNickname)
        val _tmpSenderShortName: String
        _tmpSenderShortName = _stmt.getText(_columnIndexOfSenderShortName)
        val _tmpSenderAvatar: String
        _tmpSenderAvatar = _stmt.getText(_columnIndexOfSenderAvatar)
        val _tmp: Int
        _tmp = _stmt.getLong(_columnIndexOfIsOutgoing).toInt()
        val _tmpIsOutgoing: Boolean
        _tmpIsOutgoing = _tmp != 0
        val _tmpMsgType: String
        _tmpMsgType = _stmt.getText(_columnIndexOfMsgType)
        val _tmpContent: String
        _tmpContent = _stmt.getText(_columnIndexOfContent)
        val _tmpReplyToMsgId: Long?
        if (_stmt.isNull(_columnIndexOfReplyToMsgId)) {
          _tmpReplyToMsgId = null
        } else {
          _tmpReplyToMsgId = _stmt.getLong(_columnIndexOfReplyToMsgId)
        }
        val _tmpReplyToContent: String?
        if (_stmt.isNull(_columnIndexOfReplyToContent)) {
          _tmpReplyToContent = null
        } else {
          _tmpReplyToContent = _stmt.getText(_columnIndexOfReplyToContent)
        }
        val _tmpReplyToSenderUid: String?
        if (_stmt.isNull(_columnIndexOfReplyToSenderUid)) {
          _tmpReplyToSenderUid = null
        } else {
          _tmpReplyToSenderUid = _stmt.getText(_columnIndexOfReplyToSenderUid)
        }
        val _tmpReplyToSenderName: String?
        if (_stmt.isNull(_columnIndexOfReplyToSenderName)) {
          _tmpReplyToSenderName = null
        } else {
          _tmpReplyToSenderName = _stmt.getText(_columnIndexOfReplyToSenderName)
        }
        val _tmpReplyToMsgType: String?
        if (_stmt.isNull(_columnIndexOfReplyToMsgType)) {
          _tmpReplyToMsgType = null
        } else {
          _tmpReplyToMsgType = _stmt.getText(_columnIndexOfReplyToMsgType)
        }
        val _tmpSeq: Long?
        if (_stmt.isNull(_columnIndexOfSeq)) {
          _tmpSeq = null
        } else {
          _tmpSeq = _stmt.getLong(_columnIndexOfSeq)
        }
        val _tmp_1: Int
        _tmp_1 = _stmt.getLong(_columnIndexOfIsAtAll).toInt()
        val _tmpIsAtAll: Boolean
        _tmpIsAtAll = _tmp_1 != 0
        val _tmpAtUids: String?
        if (_stmt.isNull(_columnIndexOfAtUids)) {
          _tmpAtUids = null
        } else {
          _tmpAtUids = _stmt.getText(_columnIndexOfAtUids)
        }
        val _tmpFileId: String?
        if (_stmt.isNull(_columnIndexOfFileId)) {
          _tmpFileId = null
        } else {
          _tmpFileId = _stmt.getText(_columnIndexOfFileId)
        }
        val _tmpFileUrl: String?
        if (_stmt.isNull(_columnIndexOfFileUrl)) {
          _tmpFileUrl = null
        } else {
          _tmpFileUrl = _stmt.getText(_columnIndexOfFileUrl)
        }
        val _tmpFileInfo: String?
        if (_stmt.isNull(_columnIndexOfFileInfo)) {
          _tmpFileInfo = null
        } else {
          _tmpFileInfo = _stmt.getText(_columnIndexOfFileInfo)
        }
        val _tmpCoverFileId: String?
        if (_stmt.isNull(_columnIndexOfCoverFileId)) {
          _tmpCoverFileId = null
        } else {
          _tmpCoverFileId = _stmt.getText(_columnIndexOfCoverFileId)
        }
        val _tmpCoverUrl: String?
        if (_stmt.isNull(_columnIndexOfCoverUrl)) {
          _tmpCoverUrl = null
        } else {
          _tmpCoverUrl = _stmt.getText(_columnIndexOfCoverUrl)
        }
        val _tmpStatus: Int
        _tmpStatus = _stmt.getLong(_columnIndexOfStatus).toInt()
        val _tmpSendStatus: Int
        _tmpSendStatus = _stmt.getLong(_columnIndexOfSendStatus).toInt()
        val _tmpRecallUid: String?
        if (_stmt.isNull(_columnIndexOfRecallUid)) {
          _tmpRecallUid = null
        } else {
          _tmpRecallUid = _stmt.getText(_columnIndexOfRecallUid)
        }
        val _tmpRecallTime: Long?
        if (_stmt.isNull(_columnIndexOfRecallTime)) {
          _tmpRecallTime = null
        } else {
          _tmpRecallTime = _stmt.getLong(_columnIndexOfRecallTime)
        }
        val _tmpLocalPath: String?
        if (_stmt.isNull(_columnIndexOfLocalPath)) {
          _tmpLocalPath = null
        } else {
          _tmpLocalPath = _stmt.getText(_columnIndexOfLocalPath)
        }
        val _tmpThumbnailLocalPath: String?
        if (_stmt.isNull(_columnIndexOfThumbnailLocalPath)) {
          _tmpThumbnailLocalPath = null
        } else {
          _tmpThumbnailLocalPath = _stmt.getText(_columnIndexOfThumbnailLocalPath)
        }
        val _tmpUploadProgress: Int
        _tmpUploadProgress = _stmt.getLong(_columnIndexOfUploadProgress).toInt()
        val _tmpErrorMessage: String?
        if (_stmt.isNull(_columnIndexOfErrorMessage)) {
          _tmpErrorMessage = null
        } else {
          _tmpErrorMessage = _stmt.getText(_columnIndexOfErrorMessage)
        }
        val _tmpCreateTime: Long
        _tmpCreateTime = _stmt.getLong(_columnIndexOfCreateTime)
        _result =
            ImMessageEntity(_tmpLocalId,_tmpMsgId,_tmpClientMsgId,_tmpSessionId,_tmpSenderUid,_tmpSenderNickname,_tmpSenderDisplayNickname,_tmpSenderShortName,_tmpSenderAvatar,_tmpIsOutgoing,_tmpMsgType,_tmpContent,_tmpReplyToMsgId,_tmpReplyToContent,_tmpReplyToSenderUid,_tmpReplyToSenderName,_tmpReplyToMsgType,_tmpSeq,_tmpIsAtAll,_tmpAtUids,_tmpFileId,_tmpFileUrl,_tmpFileInfo,_tmpCoverFileId,_tmpCoverUrl,_tmpStatus,_tmpSendStatus,_tmpRecallUid,_tmpRecallTime,_tmpLocalPath,_tmpThumbnailLocalPath,_tmpUploadProgress,_tmpErrorMessage,_tmpCreateTime)
      } else {
        // No row for that localId gives null.
        _result = null
      }
      _result
    } finally {
      _stmt.close()
    }
  }

  /**
   * Scopes the msgId lookup to one session, so equal msgId values in two sessions are told apart.
   */
  public override suspend fun getByServerMsgId(sessionId: String, msgId: Long): ImMessageEntity? = performSuspending(__db, true, false) { _connection ->
    val _sql: String = "SELECT * FROM im_message WHERE sessionId = ? AND msgId = ? LIMIT 1"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      // Parameter 1 is sessionId and parameter 2 is msgId, in the order of the WHERE clause.
      _stmt.bindText(_argIndex, sessionId)
      _argIndex = 2
      _stmt.bindLong(_argIndex, msgId)
      val _columnIndexOfLocalId: Int = getColumnIndexOrThrow(_stmt, "localId")
      val _columnIndexOfMsgId: Int = getColumnIndexOrThrow(_stmt, "msgId")
      val _columnIndexOfClientMsgId: Int = getColumnIndexOrThrow(_stmt, "clientMsgId")
      val _columnIndexOfSessionId: Int = getColumnIndexOrThrow(_stmt, "sessionId")
      val _columnIndexOfSenderUid: Int = getColumnIndexOrThrow(_stmt, "senderUid")
      val _columnIndexOfSenderNickname: Int = getColumnIndexOrThrow(_stmt, "senderNickname")
      val _columnIndexOfSenderDisplayNickname: Int = getColumnIndexOrThrow(_stmt, "senderDisplayNickname")
      val _columnIndexOfSenderShortName: Int = getColumnIndexOrThrow(_stmt, "senderShortName")
      val _columnIndexOfSenderAvatar: Int = getColumnIndexOrThrow(_stmt, "senderAvatar")
      val _columnIndexOfIsOutgoing: Int = getColumnIndexOrThrow(_stmt, "isOutgoing")
      val _columnIndexOfMsgType: Int = getColumnIndexOrThrow(_stmt, "msgType")
      val _columnIndexOfContent: Int = getColumnIndexOrThrow(_stmt, "content")
      val _columnIndexOfReplyToMsgId: Int = getColumnIndexOrThrow(_stmt, "replyToMsgId")
      val _columnIndexOfReplyToContent: Int = getColumnIndexOrThrow(_stmt, "replyToContent")
      val _columnIndexOfReplyToSenderUid: Int = getColumnIndexOrThrow(_stmt, "replyToSenderUid")
      val _columnIndexOfReplyToSenderName: Int = getColumnIndexOrThrow(_stmt, "replyToSenderName")
      val _columnIndexOfReplyToMsgType: Int = getColumnIndexOrThrow(_stmt, "replyToMsgType")
      val _columnIndexOfSeq: Int = getColumnIndexOrThrow(_stmt, "seq")
      val _columnIndexOfIsAtAll: Int = getColumnIndexOrThrow(_stmt, "isAtAll")
      val _columnIndexOfAtUids: Int = getColumnIndexOrThrow(_stmt, "atUids")
      val _columnIndexOfFileId: Int = getColumnIndexOrThrow(_stmt, "fileId")
      val _columnIndexOfFileUrl: Int = getColumnIndexOrThrow(_stmt, "fileUrl")
      val _columnIndexOfFileInfo: Int = getColumnIndexOrThrow(_stmt, "fileInfo")
      val _columnIndexOfCoverFileId: Int = getColumnIndexOrThrow(_stmt, "coverFileId")
      val _columnIndexOfCoverUrl: Int = getColumnIndexOrThrow(_stmt, "coverUrl")
      val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
      val _columnIndexOfSendStatus: Int = getColumnIndexOrThrow(_stmt, "sendStatus")
      val _columnIndexOfRecallUid: Int = getColumnIndexOrThrow(_stmt, "recallUid")
      val _columnIndexOfRecallTime: Int = getColumnIndexOrThrow(_stmt, "recallTime")
      val _columnIndexOfLocalPath: Int = getColumnIndexOrThrow(_stmt, "localPath")
      val _columnIndexOfThumbnailLocalPath: Int = getColumnIndexOrThrow(_stmt, "thumbnailLocalPath")
      val _columnIndexOfUploadProgress: Int = getColumnIndexOrThrow(_stmt, "uploadProgress")
      val _columnIndexOfErrorMessage: Int = getColumnIndexOrThrow(_stmt, "errorMessage")
      val _columnIndexOfCreateTime: Int = getColumnIndexOrThrow(_stmt, "createTime")
      val _result: ImMessageEntity?
      if (_stmt.step()) {
        val _tmpLocalId: Long
        _tmpLocalId = _stmt.getLong(_columnIndexOfLocalId)
        // The WHERE compared msgId with a bound value, so a matched row always has a non-null
        // msgId even though the read still checks isNull.
        val _tmpMsgId: Long?
        if (_stmt.isNull(_columnIndexOfMsgId)) {
          _tmpMsgId = null
        } else {
          _tmpMsgId = _stmt.getLong(_columnIndexOfMsgId)
        }
        val _tmpClientMsgId: String
        _tmpClientMsgId = _stmt.getText(_columnIndexOfClientMsgId)
        val _tmpSessionId: String
        _tmpSessionId = _stmt.getText(_columnIndexOfSessionId)
        val _tmpSenderUid: String
        _tmpSenderUid = _stmt.getText(_columnIndexOfSenderUid)
        val _tmpSenderNickname: String
        _tmpSenderNickname = _stmt.getText(_columnIndexOfSenderNickname)
        val _tmpSenderDisplayNickname: String
        _tmpSenderDisplayNickname = _stmt.getText(_columnIndexOfSenderDisplayNickname)
        val _tmpSenderShortName: String
        _tmpSenderShortName = _stmt.getText(_columnIndexOfSenderShortName)
        val _tmpSenderAvatar: String
        _tmpSenderAvatar = _stmt.getText(_columnIndexOfSenderAvatar)
        val _tmp: Int
        _tmp = _stmt.getLong(_columnIndexOfIsOutgoing).toInt()
        val _tmpIsOutgoing: Boolean
        _tmpIsOutgoing = _tmp != 0
        val _tmpMsgType: String
        _tmpMsgType = _stmt.getText(_columnIndexOfMsgType)
        val _tmpContent: String
        _tmpContent = _stmt.getText(_columnIndexOfContent)
        val _tmpReplyToMsgId: Long?
        if (_stmt.isNull(_columnIndexOfReplyToMsgId)) {
          _tmpReplyToMsgId = null
        } else {
          _tmpReplyToMsgId = _stmt.getLong(_columnIndexOfReplyToMsgId)
        }
        val _tmpReplyToContent: String?
        if (_stmt.isNull(_columnIndexOfReplyToContent)) {
          _tmpReplyToContent = null
        } else {
          _tmpReplyToContent = _stmt.getText(_columnIndexOfReplyToContent)
        }
        val _tmpReplyToSenderUid: String?
        if (_stmt.isNull(_columnIndexOfReplyToSenderUid)) {
          _tmpReplyToSenderUid = null
        } else {
          _tmpReplyToSenderUid = _stmt.getText(_columnIndexOfReplyToSenderUid)
        }
        val _tmpReplyToSenderName: String?
        if (_stmt.isNull(_columnIndexOfReplyToSenderName)) {
          _tmpReplyToSenderName = null
        } else {
          _tmpReplyToSenderName = _stmt.getText(_columnIndexOfReplyToSenderName)
        }
        val _tmpReplyToMsgType: String?
        if (_stmt.isNull(_columnIndexOfReplyToMsgType)) {
          _tmpReplyToMsgType = null
        } else {
          _tmpReplyToMsgType = _stmt.getText(_columnIndexOfReplyToMsgType)
        }
        val _tmpSeq: Long?
        if (_stmt.isNull(_columnIndexOfSeq)) {
          _tmpSeq = null
        } else {
          _tmpSeq = _stmt.getLong(_columnIndexOfSeq)
        }
        val _tmp_1: Int
        _tmp_1 = _stmt.getLong(_columnIndexOfIsAtAll).toInt()
        val _tmpIsAtAll: Boolean
        _tmpIsAtAll = _tmp_1 != 0
        val _tmpAtUids: String?
        if (_stmt.isNull(_columnIndexOfAtUids)) {
          _tmpAtUids = null
        } else {
          _tmpAtUids = _stmt.getText(_columnIndexOfAtUids)
        }
        val _tmpFileId: String?
        if (_stmt.isNull(_columnIndexOfFileId)) {
          _tmpFileId = null
        } else {
          _tmpFileId = _stmt.getText(_columnIndexOfFileId)
        }
        val _tmpFileUrl: String?
        if (_stmt.isNull(_columnIndexOfFileUrl)) {
          _tmpFileUrl = null
        } else {
          _tmpFileUrl = _stmt.getText(_columnIndexOfFileUrl)
        }
        val _tmpFileInfo: String?
        if (_stmt.isNull(_columnIndexOfFileInfo)) {
          _tmpFileInfo = null
        } else {
          _tmpFileInfo = _stmt.getText(_columnIndexOfFileInfo)
        }
        val _tmpCoverFileId: String?
        if (_stmt.isNull(_columnIndexOfCoverFileId)) {
          _tmpCoverFileId = null
        } else {
          _tmpCoverFileId = _stmt.getText(_columnIndexOfCoverFileId)
        }
        val _tmpCoverUrl: String?
        if (_stmt.isNull(_columnIndexOfCoverUrl)) {
          _tmpCoverUrl = null
        } else {
          _tmpCoverUrl = _stmt.getText(_columnIndexOfCoverUrl)
        }
        val _tmpStatus: Int
        _tmpStatus = _stmt.getLong(_columnIndexOfStatus).toInt()
        val _tmpSendStatus: Int
        _tmpSendStatus = _stmt.getLong(_columnIndexOfSendStatus).toInt()
        val _tmpRecallUid: String?
        if (_stmt.isNull(_columnIndexOfRecallUid)) {
          _tmpRecallUid = null
        } else {
          _tmpRecallUid = _stmt.getText(_columnIndexOfRecallUid)
        }
        val _tmpRecallTime: Long?
        if (_stmt.isNull(_columnIndexOfRecallTime)) {
          _tmpRecallTime = null
        } else {
          _tmpRecallTime = _stmt.getLong(_columnIndexOfRecallTime)
        }
        val _tmpLocalPath: String?
        if (_stmt.isNull(_columnIndexOfLocalPath)) {
          _tmpLocalPath = null
        } else {
          _tmpLocalPath = _stmt.getText(_columnIndexOfLocalPath)
        }
        val _tmpThumbnailLocalPath: String?
        if (_stmt.isNull(_columnIndexOfThumbnailLocalPath)) {
          _tmpThumbnailLocalPath = null
        } else {
          _tmpThumbnailLocalPath = _stmt.getText(_columnIndexOfThumbnailLocalPath)
        }
        val _tmpUploadProgress: Int
        _tmpUploadProgress = _stmt.getLong(_columnIndexOfUploadProgress).toInt()
        val _tmpErrorMessage: String?
        if (_stmt.isNull(_columnIndexOfErrorMessage)) {
          _tmpErrorMessage = null
        } else {
          _tmpErrorMessage = _stmt.getText(_columnIndexOfErrorMessage)
        }
        val _tmpCreateTime: Long
        _tmpCreateTime = _stmt.getLong(_columnIndexOfCreateTime)
        _result =
            ImMessageEntity(_tmpLocalId,_tmpMsgId,_tmpClientMsgId,_tmpSessionId,_tmpSenderUid,_tmpSenderNickname,_tmpSenderDisplayNickname,_tmpSenderShortName,_tmpSenderAvatar,_tmpIsOutgoing,_tmpMsgType,_tmpContent,_tmpReplyToMsgId,_tmpReplyToContent,_tmpReplyToSenderUid,_tmpReplyToSenderName,_tmpReplyToMsgType,_tmpSeq,_tmpIsAtAll,_tmpAtUids,_tmpFileId,_tmpFileUrl,_tmpFileInfo,_tmpCoverFileId,_tmpCoverUrl,_tmpStatus,_tmpSendStatus,_tmpRecallUid,_tmpRecallTime,_tmpLocalPath,_tmpThumbnailLocalPath,_tmpUploadProgress,_tmpErrorMessage,_tmpCreateTime)
      } else {
        // No match in that session gives null.
        _result = null
      }
      _result
    } finally {
      _stmt.close()
    }
  }

  /**
   * Picks the single row of a session that sorts first and returns null when the session has no
   * rows.
   */
  public override suspend fun getLatestMessage(sessionId: String): ImMessageEntity? = performSuspending(__db, true, false) { _connection ->
    val _sql: String = """
        |
        |        SELECT * FROM im_message
        |        WHERE sessionId = ?
        |        ORDER BY COALESCE(msgId, 0) DESC, createTime DESC, localId DESC
        |        LIMIT 1
        |        
        """.trimMargin()
    // COALESCE maps a NULL msgId to 0, so a row with msgId 10 beats a newer row with no msgId.
    // With rows (msgId null, createTime 2000) and (msgId 10, createTime 1000), the second is
    // returned. createTime and then localId only decide among rows with equal COALESCE values,
    // such as several rows with no msgId.
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      // sessionId fills the only parameter; ORDER BY and LIMIT take no bound values.
      _stmt.bindText(_argIndex, sessionId)
      val _columnIndexOfLocalId: Int = getColumnIndexOrThrow(_stmt, "localId")
      val _columnIndexOfMsgId: Int = getColumnIndexOrThrow(_stmt, "msgId")
      val _columnIndexOfClientMsgId: Int = getColumnIndexOrThrow(_stmt, "clientMsgId")
      val _columnIndexOfSessionId: Int = getColumnIndexOrThrow(_stmt, "sessionId")
      val _columnIndexOfSenderUid: Int = getColumnIndexOrThrow(_stmt, "senderUid")
      val _columnIndexOfSenderNickname: Int = getColumnIndexOrThrow(_stmt, "senderNickname")
      val _columnIndexOfSenderDisplayNickname: Int = getColumnIndexOrThrow(_stmt, "senderDisplayNickname")
      val _columnIndexOfSenderShortName: Int = getColumnIndexOrThrow(_stmt, "senderShortName")
      val _columnIndexOfSenderAvatar: Int = getColumnIndexOrThrow(_stmt, "senderAvatar")
      val _columnIndexOfIsOutgoing: Int = getColumnIndexOrThrow(_stmt, "isOutgoing")
      val _columnIndexOfMsgType: Int = getColumnIndexOrThrow(_stmt, "msgType")
      val _columnIndexOfContent: Int = getColumnIndexOrThrow(_stmt, "content")
      val _columnIndexOfReplyToMsgId: Int = getColumnIndexOrThrow(_stmt, "replyToMsgId")
      val _columnIndexOfReplyToContent: Int = getColumnIndexOrThrow(_stmt, "replyToContent")
      val _columnIndexOfReplyToSenderUid: Int = getColumnIndexOrThrow(_stmt, "replyToSenderUid")
      val _columnIndexOfReplyToSenderName: Int = getColumnIndexOrThrow(_stmt, "replyToSenderName")
      val _columnIndexOfReplyToMsgType: Int = getColumnIndexOrThrow(_stmt, "replyToMsgType")
      val _columnIndexOfSeq: Int = getColumnIndexOrThrow(_stmt, "seq")
      val _columnIndexOfIsAtAll: Int = getColumnIndexOrThrow(_stmt, "isAtAll")
      val _columnIndexOfAtUids: Int = getColumnIndexOrThrow(_stmt, "atUids")
      val _columnIndexOfFileId: Int = getColumnIndexOrThrow(_stmt, "fileId")
      val _columnIndexOfFileUrl: Int = getColumnIndexOrThrow(_stmt, "fileUrl")
      val _columnIndexOfFileInfo: Int = getColumnIndexOrThrow(_stmt, "fileInfo")
      val _columnIndexOfCoverFileId: Int = getColumnIndexOrThrow(_stmt, "coverFileId")
      val _columnIndexOfCoverUrl: Int = getColumnIndexOrThrow(_stmt, "coverUrl")
      val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
      val _columnIndexOfSendStatus: Int = getColumnIndexOrThrow(_stmt, "sendStatus")
      val _columnIndexOfRecallUid: Int = getColumnIndexOrThrow(_stmt, "recallUid")
      val _columnIndexOfRecallTime: Int = getColumnIndexOrThrow(_stmt, "recallTime")
      val _columnIndexOfLocalPath: Int = getColumnIndexOrThrow(_stmt, "localPath")
      val _columnIndexOfThumbnailLocalPath: Int = getColumnIndexOrThrow(_stmt, "thumbnailLocalPath")
      val _columnIndexOfUploadProgress: Int = getColumnIndexOrThrow(_stmt, "uploadProgress")
      val _columnIndexOfErrorMessage: Int = getColumnIndexOrThrow(_stmt, "errorMessage")
      val _columnIndexOfCreateTime: Int = getColumnIndexOrThrow(_stmt, "createTime")
      val _result: ImMessageEntity?
      if (_stmt.step()) {
        val _tmpLocalId: Long
        _tmpLocalId = _stmt.getLong(_columnIndexOfLocalId)
        // The chosen row can still have a null msgId, which happens when no row in the session has
        // a msgId above 0.
        val _tmpMsgId: Long?
        if (_stmt.isNull(_columnIndexOfMsgId)) {
          _tmpMsgId = null
        } else {
          _tmpMsgId = _stmt.getLong(_columnIndexOfMsgId)
        }
        val _tmpClientMsgId: String
        _tmpClientMsgId = _stmt.getText(_columnIndexOfClientMsgId)
        val _tmpSessionId: String
        _tmpSessionId = _stmt.getText(_columnIndexOfSessionId)
        val _tmpSenderUid: String
        _tmpSenderUid = _stmt.getText(_columnIndexOfSenderUid)
        val _tmpSenderNickname: String
        _tmpSenderNickname = _stmt.getText(_columnIndexOfSenderNickname)
        val _tmpSenderDisplayNickname: String
        _tmpSenderDisplayNickname = _stmt.getText(_columnIndexOfSenderDisplayNickname)
        val _tmpSenderShortName: String
        _tmpSenderShortName = _stmt.getText(_columnIndexOfSenderShortName)
        val _tmpSenderAvatar: String
        _tmpSenderAvatar = _stmt.getText(_columnIndexOfSenderAvatar)
        val _tmp: Int
        _tmp = _stmt.getLong(_columnIndexOfIsOutgoing).toInt()
        val _tmpIsOutgoing: Boolean
        _tmpIsOutgoing = _tmp != 0
        val _tmpMsgType: String
        _tmpMsgType = _stmt.getText(_columnIndexOfMsgType)
        val _tmpContent: String
        _tmpContent = _stmt.getText(_columnIndexOfContent)
        val _tmpReplyToMsgId: Long?
        if (_stmt.isNull(_columnIndexOfReplyToMsgId)) {
          _tmpReplyToMsgId = null
        } else {
          _tmpReplyToMsgId = _stmt.getLong(_columnIndexOfReplyToMsgId)
        }
        val _tmpReplyToContent: String?
        if (_stmt.isNull(_columnIndexOfReplyToContent)) {
          _tmpReplyToContent = null
        } else {
          _tmpReplyToContent = _stmt.getText(_columnIndexOfReplyToContent)
        }
        val _tmpReplyToSenderUid: String?
        if (_stmt.isNull(_columnIndexOfReplyToSenderUid)) {
          _tmpReplyToSenderUid = null
        } else {
          _tmpReplyToSenderUid = _stmt.getText(_columnIndexOfReplyToSenderUid)
        }
        val _tmpReplyToSenderName: String?
        if (_stmt.isNull(_columnIndexOfReplyToSenderName)) {
          _tmpReplyToSenderName = null
        } else {
          _tmpReplyToSenderName = _stmt.getText(_columnIndexOfReplyToSenderName)
        }
        val _tmpReplyToMsgType: String?
        if (_stmt.isNull(_columnIndexOfReplyToMsgType)) {
          _tmpReplyToMsgType = null
        } else {
          _tmpReplyToMsgType = _stmt.getText(_columnIndexOfReplyToMsgType)
        }
        val _tmpSeq: Long?
        if (_stmt.isNull(_columnIndexOfSeq)) {
          _tmpSeq = null
        } else {
          _tmpSeq = _stmt.getLong(_columnIndexOfSeq)
        }
        val _tmp_1: Int
        _tmp_1 = _stmt.getLong(_columnIndexOfIsAtAll).toInt()
        val _tmpIsAtAll: Boolean
        _tmpIsAtAll = _tmp_1 != 0
        val _tmpAtUids: String?
        if (_stmt.isNull(_columnIndexOfAtUids)) {
          _tmpAtUids = null
        } else {
          _tmpAtUids = _stmt.getText(_columnIndexOfAtUids)
        }
        val _tmpFileId: String?
        if (_stmt.isNull(_columnIndexOfFileId)) {
          _tmpFileId = null
        } else {
          _tmpFileId = _stmt.getText(_columnIndexOfFileId)
        }
        val _tmpFileUrl: String?
        if (_stmt.isNull(_columnIndexOfFileUrl)) {
          _tmpFileUrl = null
        } else {
          _tmpFileUrl = _stmt.getText(_columnIndexOfFileUrl)
        }
        val _tmpFileInfo: String?
        if (_stmt.isNull(_columnIndexOfFileInfo)) {
          _tmpFileInfo = null
        } else {
          _tmpFileInfo = _stmt.getText(_columnIndexOfFileInfo)
        }
        val _tmpCoverFileId: String?
        if (_stmt.isNull(_columnIndexOfCoverFileId)) {
          _tmpCoverFileId = null
        } else {
          _tmpCoverFileId = _stmt.getText(_columnIndexOfCoverFileId)
        }
        val _tmpCoverUrl: String?
        if (_stmt.isNull(_columnIndexOfCoverUrl)) {
          _tmpCoverUrl = null
        } else {
          _tmpCoverUrl = _stmt.getText(_columnIndexOfCoverUrl)
        }
        val _tmpStatus: Int
        _tmpStatus = _stmt.getLong(_columnIndexOfStatus).toInt()
        val _tmpSendStatus: Int
        _tmpSendStatus = _stmt.getLong(_columnIndexOfSendStatus).toInt()
        val _tmpRecallUid: String?
        if (_stmt.isNull(_columnIndexOfRecallUid)) {
          _tmpRecallUid = null
        } else {
          _tmpRecallUid = _stmt.getText(_columnIndexOfRecallUid)
        }
        val _tmpRecallTime: Long?
        if (_stmt.isNull(_columnIndexOfRecallTime)) {
          _tmpRecallTime = null
        } else {
          _tmpRecallTime = _stmt.getLong(_columnIndexOfRecallTime)
        }
        val _tmpLocalPath: String?
        if (_stmt.isNull(_columnIndexOfLocalPath)) {
          _tmpLocalPath = null
        } else {
          _tmpLocalPath = _stmt.getText(_columnIndexOfLocalPath)
        }
        val _tmpThumbnailLocalPath: String?
        if (_stmt.isNull(_columnIndexOfThumbnailLocalPath)) {
          _tmpThumbnailLocalPath = null
        } else {
          _tmpThumbnailLocalPath = _stmt.getText(_columnIndexOfThumbnailLocalPath)
        }
        val _tmpUploadProgress: Int
        _tmpUploadProgress = _stmt.getLong(_columnIndexOfUploadProgress).toInt()
        val _tmpErrorMessage: String?
        if (_stmt.isNull(_columnIndexOfErrorMessage)) {
          _tmpErrorMessage = null
        } else {
          _tmpErrorMessage = _stmt.getText(_columnIndexOfErrorMessage)
        }
        val _tmpCreateTime: Long
        _tmpCreateTime = _stmt.getLong(_columnIndexOfCreateTime)
        _result =
            ImMessageEntity(_tmpLocalId,_tmpMsgId,_tmpClientMsgId,_tmpSessionId,_tmpSenderUid,_tmpSenderNickname,_tmpSenderDisplayNickname,_tmpSenderShortName,_tmpSenderAvatar,_tmpIsOutgoing,_tmpMsgType,_tmpContent,_tmpReplyToMsgId,_tmpReplyToContent,_tmpReplyToSenderUid,_tmpReplyToSenderName,_tmpReplyToMsgType,_tmpSeq,_tmpIsAtAll,_tmpAtUids,_tmpFileId,_tmpFileUrl,_tmpFileInfo,_tmpCoverFileId,_tmpCoverUrl,_tmpStatus,_tmpSendStatus,_tmpRecallUid,_tmpRecallTime,_tmpLocalPath,_tmpThumbnailLocalPath,_tmpUploadProgress,_tmpErrorMessage,_tmpCreateTime)
      } else {
        // An empty session gives null.
        _result = null
      }
      _result
    } finally {
      _stmt.close()
    }
  }

  /**
   * Returns the smallest non-null seq in the session, or null when no row there has a seq.
   */
  public override suspend fun getOldestSeq(sessionId: String): Long? = performSuspending(__db, true, false) { _connection ->
    val _sql: String = """
        |
        |        SELECT seq FROM im_message
        |        WHERE sessionId = ? AND seq IS NOT NULL
        |        ORDER BY seq ASC
        |        LIMIT 1
        |        
        """.trimMargin()
    // The WHERE drops NULL seq values, so ORDER BY seq ASC LIMIT 1 yields the minimum: for seqs 5,
    // 3, NULL and 9 the result is 3.
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, sessionId)
      val _result: Long?
      if (_stmt.step()) {
        // Given the WHERE, this branch only sees non-null values, so a null result comes only from
        // the no-row path.
        val _tmp: Long?
        if (_stmt.isNull(0)) {
          _tmp = null
        } else {
          _tmp = _stmt.getLong(0)
        }
        _result = _tmp
      } else {
        // No row means the session is empty or every row in it has a NULL seq.
        _result = null
      }
      _result
    } finally {
      _stmt.close()
    }
  }

  /**
   * Lists every non-null seq of the session in ascending order. Duplicates are kept, so seqs 4, 2
   * and 4 give 2, 4 and 4, and an empty list means no row has a seq.
   */
  public override suspend fun getOrderedSeqs(sessionId: String): List<Long> = performSuspending(__db, true, false) { _connection ->
    val _sql: String = """
        |
        |        SELECT seq FROM im_message
        |        WHERE sessionId = ? AND seq IS NOT NULL
        |        ORDER BY seq ASC
        |        
        """.trimMargin()
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, sessionId)
      // Holds plain Long values, not entities; only column 0 is selected.
      val _result: MutableList<Long> = mutableListOf()
      while (_stmt.step()) {
        val _item: Long
        // Needs no isNull check, because the WHERE already removed NULL seq values.
        _item = _stmt.getLong(0)
        _result.add(_item)
      }
      _result
    } finally {
      _stmt.close()
    }
  }

  /**
   * Deletes the rows with this localId in a write transaction. No match deletes nothing and does
   * not throw.
   */
  public override suspend fun deleteByLocalId(localId: Long): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM im_message WHERE localId = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, localId)
      // One step executes the DELETE; its boolean result is ignored because a DELETE produces no
      // rows. Once the transaction ends, collectors of the observe Flows re-query.
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Removes every message of one session in one statement; other sessions are untouched.
   */
  public override suspend fun deleteBySessionId(sessionId: String): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM im_message WHERE sessionId = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, sessionId)
      // The number of deleted rows is not reported to the caller.
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * The SQL is built inside the transaction block here. All listed sessions go in one statement,
   * so the delete is all or nothing.
   */
  public override suspend fun deleteBySessionIds(sessionIds: List<String>): Unit = performSuspending(__db, false, true) { _connection ->
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("DELETE FROM im_message WHERE sessionId IN (")
    val _inputSize: Int = sessionIds.size
    // An empty sessionIds list yields IN () and deletes nothing. The placeholder count is bounded
    // by SQLite's host-parameter limit, as in the other IN queries.
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      // Each session id binds as text in list order, starting at index 1.
      for (_item: String in sessionIds) {
        _stmt.bindText(_argIndex, _item)
        _argIndex++
      }
      // A repeated session id in the list just matches the same rows again and has no extra
      // effect.
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Moves every row whose sendStatus equals sendingStatus and whose createTime is before
   * cutoffTime to failedStatus and stores errorMessage on it. One UPDATE covers all sessions in a
   * single write transaction.
   */
  public override suspend fun markStaleSendingAsFailed(
    cutoffTime: Long,
    sendingStatus: Int,
    failedStatus: Int,
    errorMessage: String,
  ): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = """
        |
        |        UPDATE im_message
        |        SET sendStatus = ?, errorMessage = ?
        |        WHERE sendStatus = ? AND createTime < ?
        |        
        """.trimMargin()
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      // Binds follow the ? order in the SQL, not the parameter order: the SET values failedStatus
      // and errorMessage come first, then sendingStatus and cutoffTime for the WHERE. Swapping
      // indexes 1 and 3 would move failed rows back to the sending status instead.
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, failedStatus.toLong())
      _argIndex = 2
      _stmt.bindText(_argIndex, errorMessage)
      _argIndex = 3
      _stmt.bindLong(_argIndex, sendingStatus.toLong())
      _argIndex = 4
      // The createTime < cutoffTime test is strict: with cutoff 5000, a sending row created at
      // 4999 is marked failed and one created at 5000 is not. cutoffTime must use the same clock
      // and unit as createTime.
      _stmt.bindLong(_argIndex, cutoffTime)
      // Rows already moved no longer match unless failedStatus equals sendingStatus, so a second
      // run with the same arguments changes nothing more. If the two are equal, it only rewrites
      // errorMessage.
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Holds the one static query the database can make about this DAO without an instance.
   */
  public companion object {
    /**
     * Returns an empty list because every column maps to Long, Int, Boolean or String read
     * directly, so no type converters need to be registered for this DAO.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
