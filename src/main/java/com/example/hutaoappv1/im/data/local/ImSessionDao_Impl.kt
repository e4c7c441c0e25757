/*
 * Stores, reads and watches chat session rows in the im_session table of a RoomDatabase, turning
 * each row into an ImSessionEntity and back. Writes go through one upsert adapter built in init, a
 * draft update and a bulk delete, each run by performSuspending on a writable connection inside a
 * transaction, while one-shot lookups run read-only. Two reads return Flows from createFlow
 * instead, which re-run their query whenever im_session is invalidated, so every write made here
 * pushes a fresh result to their collectors. Each read maps the 24 columns the same way: booleans
 * come from 0/1 integers, Int fields are narrowed from Longs, and only otherUid and groupId may be
 * NULL.
 */
package com.example.hutaoappv1.im.data.local

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.EntityUpsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.appendPlaceholders
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

/**
 * Implements ImSessionDao over the RoomDatabase it is given; the suppressions only silence
 * warnings about casts, deprecations and redundant projections or nullability, and change no
 * behavior.
 */
@Suppress("UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REDUNDANT_NULLABLE")
public class ImSessionDao_Impl(
  __db: RoomDatabase,
) : ImSessionDao {
  /**
   * Every statement in this class runs against this database; each method borrows a connection
   * through performSuspending or createFlow for the length of one call and holds none between
   * calls.
   */
  private val __db: RoomDatabase

  /**
   * Shared by the single and list upserts: it runs the INSERT adapter first and, when that insert
   * collides on a unique constraint, runs the UPDATE adapter for the same entity, which matches
   * the stored row by sessionId.
   */
  private val __upsertAdapterOfImSessionEntity: EntityUpsertAdapter<ImSessionEntity>
  init {
    this.__db = __db
    // The argument order matters here: the first object supplies the insert statement and the
    // second the update statement used as the fallback on conflict.
    this.__upsertAdapterOfImSessionEntity = EntityUpsertAdapter<ImSessionEntity>(object :
        EntityInsertAdapter<ImSessionEntity>() {
      // A plain INSERT with no OR REPLACE or OR IGNORE clause, so a clash on a unique key throws;
      // that failure is what lets the upsert adapter notice the conflict and switch to the update.
      // The 24 placeholders line up one to one with the 24 listed columns.
      protected override fun createQuery(): String =
          "INSERT INTO `im_session` (`sessionId`,`sessionType`,`displayName`,`displayAvatar`,`otherUid`,`groupId`,`memberCount`,`lastMsgId`,`lastMsgContent`,`lastMsgTime`,`lastMsgSenderUid`,`lastMsgSenderName`,`unreadCount`,`isTop`,`notifyLevel`,`isDeleted`,`clearMsgId`,`lastReadMsgId`,`sortKey`,`draftText`,`draftUpdateTime`,`updateTime`,`isOfficial`,`isOnline`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      // Writes each field to the placeholder whose position matches its column in the INSERT list;
      // moving a column in the SQL without moving its bind call here would store values in the
      // wrong columns without any error.
      protected override fun bind(statement: SQLiteStatement, entity: ImSessionEntity) {
        statement.bindText(1, entity.sessionId)
        statement.bindLong(2, entity.sessionType.toLong())
        statement.bindText(3, entity.displayName)
        statement.bindText(4, entity.displayAvatar)
        // A null otherUid is bound as SQL NULL, and NULL never equals a bound value, so such a row
        // can never be found by getDirectSessionByUid.
        val _tmpOtherUid: String? = entity.otherUid
        if (_tmpOtherUid == null) {
          statement.bindNull(5)
        } else {
          statement.bindText(5, _tmpOtherUid)
        }
        // groupId follows the same rule as otherUid: a Kotlin null becomes SQL NULL and any other
        // value is stored as text.
        val _tmpGroupId: String? = entity.groupId
        if (_tmpGroupId == null) {
          statement.bindNull(6)
        } else {
          statement.bindText(6, _tmpGroupId)
        }
        // Int fields are widened with toLong because SQLiteStatement binds integers only as 64-bit
        // values; the readers narrow them back with toInt.
        statement.bindLong(7, entity.memberCount.toLong())
        statement.bindLong(8, entity.lastMsgId)
        statement.bindText(9, entity.lastMsgContent)
        statement.bindLong(10, entity.lastMsgTime)
        statement.bindText(11, entity.lastMsgSenderUid)
        statement.bindText(12, entity.lastMsgSenderName)
        statement.bindLong(13, entity.unreadCount.toLong())
        // Booleans are stored as 1 for true and 0 for false, and every reader in this class treats
        // any nonzero value as true.
        val _tmp: Int = if (entity.isTop) 1 else 0
        statement.bindLong(14, _tmp.toLong())
        statement.bindLong(15, entity.notifyLevel.toLong())
        // isDeleted is the flag observeVisibleSessions filters on, so upserting an entity with
        // isDeleted set to true hides that session from the visible list while its row stays in
        // the table.
        val _tmp_1: Int = if (entity.isDeleted) 1 else 0
        statement.bindLong(16, _tmp_1.toLong())
        statement.bindLong(17, entity.clearMsgId)
        statement.bindLong(18, entity.lastReadMsgId)
        statement.bindLong(19, entity.sortKey)
        statement.bindText(20, entity.draftText)
        statement.bindLong(21, entity.draftUpdateTime)
        statement.bindLong(22, entity.updateTime)
        val _tmp_2: Int = if (entity.isOfficial) 1 else 0
        statement.bindLong(23, _tmp_2.toLong())
        val _tmp_3: Int = if (entity.isOnline) 1 else 0
        statement.bindLong(24, _tmp_3.toLong())
      }
    }, object : EntityDeleteOrUpdateAdapter<ImSessionEntity>() {
      // The fallback update rewrites all 24 columns, sessionId included, and picks the target row
      // by sessionId through a 25th placeholder.
      protected override fun createQuery(): String =
          "UPDATE `im_session` SET `sessionId` = ?,`sessionType` = ?,`displayName` = ?,`displayAvatar` = ?,`otherUid` = ?,`groupId` = ?,`memberCount` = ?,`lastMsgId` = ?,`lastMsgContent` = ?,`lastMsgTime` = ?,`lastMsgSenderUid` = ?,`lastMsgSenderName` = ?,`unreadCount` = ?,`isTop` = ?,`notifyLevel` = ?,`isDeleted` = ?,`clearMsgId` = ?,`lastReadMsgId` = ?,`sortKey` = ?,`draftText` = ?,`draftUpdateTime` = ?,`updateTime` = ?,`isOfficial` = ?,`isOnline` = ? WHERE `sessionId` = ?"

      // Positions 1 to 24 are bound exactly as in the insert adapter, so a column change must be
      // made in both bind methods and both SQL strings.
      protected override fun bind(statement: SQLiteStatement, entity: ImSessionEntity) {
        statement.bindText(1, entity.sessionId)
        statement.bindLong(2, entity.sessionType.toLong())
        statement.bindText(3, entity.displayName)
        statement.bindText(4, entity.displayAvatar)
        val _tmpOtherUid: String? = entity.otherUid
        if (_tmpOtherUid == null) {
          statement.bindNull(5)
        } else {
          statement.bindText(5, _tmpOtherUid)
        }
        val _tmpGroupId: String? = entity.groupId
        if (_tmpGroupId == null) {
          statement.bindNull(6)
        } else {
          statement.bindText(6, _tmpGroupId)
        }
        statement.bindLong(7, entity.memberCount.toLong())
        statement.bindLong(8, entity.lastMsgId)
        statement.bindText(9, entity.lastMsgContent)
        statement.bindLong(10, entity.lastMsgTime)
        statement.bindText(11, entity.lastMsgSenderUid)
        statement.bindText(12, entity.lastMsgSenderName)
        statement.bindLong(13, entity.unreadCount.toLong())
        val _tmp: Int = if (entity.isTop) 1 else 0
        statement.bindLong(14, _tmp.toLong())
        statement.bindLong(15, entity.notifyLevel.toLong())
        val _tmp_1: Int = if (entity.isDeleted) 1 else 0
        statement.bindLong(16, _tmp_1.toLong())
        statement.bindLong(17, entity.clearMsgId)
        statement.bindLong(18, entity.lastReadMsgId)
        statement.bindLong(19, entity.sortKey)
        statement.bindText(20, entity.draftText)
        statement.bindLong(21, entity.draftUpdateTime)
        statement.bindLong(22, entity.updateTime)
        val _tmp_2: Int = if (entity.isOfficial) 1 else 0
        statement.bindLong(23, _tmp_2.toLong())
        val _tmp_3: Int = if (entity.isOnline) 1 else 0
        statement.bindLong(24, _tmp_3.toLong())
        // Placeholder 25 is the WHERE key; because it gets the same sessionId as position 1, this
        // path rewrites a row in place and never changes its key.
        statement.bindText(25, entity.sessionId)
      }
    })
  }

  /**
   * Runs on a writable connection inside a transaction (read-only false, in transaction true), so
   * a failure that is not a handled conflict rolls the write back.
   */
  public override suspend fun upsertSession(session: ImSessionEntity): Unit =
      performSuspending(__db, false, true) { _connection ->
    __upsertAdapterOfImSessionEntity.upsert(_connection, session)
  }

  /**
   * The whole list is written in one transaction: if any entity fails with an error other than a
   * handled conflict, entities already written from the same list are rolled back too. An empty
   * list writes nothing.
   */
  public override suspend fun upsertSessions(sessions: List<ImSessionEntity>): Unit =
      performSuspending(__db, false, true) { _connection ->
    __upsertAdapterOfImSessionEntity.upsert(_connection, sessions)
  }

  /**
   * Emits the sessions not marked deleted, as a new list each time the im_session table changes.
   */
  public override fun observeVisibleSessions(): Flow<List<ImSessionEntity>> {
    // Sort example: a pinned row with isTop 1 and sortKey 5 comes before an unpinned row with
    // sortKey 100, because isTop is compared first; rows equal on isTop and sortKey are ordered
    // newest lastMsgTime first. The blank lines and indentation that trimMargin leaves in the
    // string are ignored by SQLite.
    val _sql: String = """
        |
        |        SELECT * FROM im_session
        |        WHERE isDeleted = 0
        |        ORDER BY isTop DESC, sortKey DESC, lastMsgTime DESC
        |        
        """.trimMargin()
    // The query runs outside a transaction and is watched on im_session only, so it runs once when
    // collection starts and again after each invalidation of that table, including changes to rows
    // this filter excludes.
    return createFlow(__db, false, arrayOf("im_session")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Column positions are looked up by name once per run, before any row is stepped, so the
        // loop can use positional getters; a name missing from the result set throws here before
        // anything is read.
        val _columnIndexOfSessionId: Int = getColumnIndexOrThrow(_stmt, "sessionId")
        val _columnIndexOfSessionType: Int = getColumnIndexOrThrow(_stmt, "sessionType")
        val _columnIndexOfDisplayName: Int = getColumnIndexOrThrow(_stmt, "displayName")
        val _columnIndexOfDisplayAvatar: Int = getColumnIndexOrThrow(_stmt, "displayAvatar")
        val _columnIndexOfOtherUid: Int = getColumnIndexOrThrow(_stmt, "otherUid")
        val _columnIndexOfGroupId: Int = getColumnIndexOrThrow(_stmt, "groupId")
        val _columnIndexOfMemberCount: Int = getColumnIndexOrThrow(_stmt, "memberCount")
        val _columnIndexOfLastMsgId: Int = getColumnIndexOrThrow(_stmt, "lastMsgId")
        val _columnIndexOfLastMsgContent: Int = getColumnIndexOrThrow(_stmt, "lastMsgContent")
        val _columnIndexOfLastMsgTime: Int = getColumnIndexOrThrow(_stmt, "lastMsgTime")
        val _columnIndexOfLastMsgSenderUid: Int = getColumnIndexOrThrow(_stmt, "lastMsgSenderUid")
        val _columnIndexOfLastMsgSenderName: Int = getColumnIndexOrThrow(_stmt, "lastMsgSenderName")
        val _columnIndexOfUnreadCount: Int = getColumnIndexOrThrow(_stmt, "unreadCount")
        val _columnIndexOfIsTop: Int = getColumnIndexOrThrow(_stmt, "isTop")
        val _columnIndexOfNotifyLevel: Int = getColumnIndexOrThrow(_stmt, "notifyLevel")
        val _columnIndexOfIsDeleted: Int = getColumnIndexOrThrow(_stmt, "isDeleted")
        val _columnIndexOfClearMsgId: Int = getColumnIndexOrThrow(_stmt, "clearMsgId")
        val _columnIndexOfLastReadMsgId: Int = getColumnIndexOrThrow(_stmt, "lastReadMsgId")
        val _columnIndexOfSortKey: Int = getColumnIndexOrThrow(_stmt, "sortKey")
        val _columnIndexOfDraftText: Int = getColumnIndexOrThrow(_stmt, "draftText")
        val _columnIndexOfDraftUpdateTime: Int = getColumnIndexOrThrow(_stmt, "draftUpdateTime")
        val _columnIndexOfUpdateTime: Int = getColumnIndexOrThrow(_stmt, "updateTime")
        val _columnIndexOfIsOfficial: Int = getColumnIndexOrThrow(_stmt, "isOfficial")
        val _columnIndexOfIsOnline: Int = getColumnIndexOrThrow(_stmt, "isOnline")
        // When no row matches, this stays empty and an empty list is emitted, never null.
        val _result: MutableList<ImSessionEntity> = mutableListOf()
        // step moves to the next row and returns false once the rows run out, which ends the loop.
        while (_stmt.step()) {
          val _item: ImSessionEntity
          val _tmpSessionId: String
          _tmpSessionId = _stmt.getText(_columnIndexOfSessionId)
          val _tmpSessionType: Int
          // toInt keeps only the low 32 bits, so a stored 4294967299 would read back as 3; values
          // written through this class always fit, since they start out as Int.
          _tmpSessionType = _stmt.getLong(_columnIndexOfSessionType).toInt()
          val _tmpDisplayName: String
          _tmpDisplayName = _stmt.getText(_columnIndexOfDisplayName)
          val _tmpDisplayAvatar: String
          _tmpDisplayAvatar = _stmt.getText(_columnIndexOfDisplayAvatar)
          // The two nullable columns are checked with isNull before reading, so a stored NULL maps
          // to a Kotlin null; every other text column is read as non-null.
          val _tmpOtherUid: String?
          if (_stmt.isNull(_columnIndexOfOtherUid)) {
            _tmpOtherUid = null
          } else {
            _tmpOtherUid = _stmt.getText(_columnIndexOfOtherUid)
          }
          val _tmpGroupId: String?
          if (_stmt.isNull(_columnIndexOfGroupId)) {
            _tmpGroupId = null
          } else {
            _tmpGroupId = _stmt.getText(_columnIndexOfGroupId)
          }
          val _tmpMemberCount: Int
          _tmpMemberCount = _stmt.getLong(_columnIndexOfMemberCount).toInt()
          val _tmpLastMsgId: Long
          _tmpLastMsgId = _stmt.getLong(_columnIndexOfLastMsgId)
          val _tmpLastMsgContent: String
          _tmpLastMsgContent = _stmt.getText(_columnIndexOfLastMsgContent)
          val _tmpLastMsgTime: Long
          _tmpLastMsgTime = _stmt.getLong(_columnIndexOfLastMsgTime)
          val _tmpLastMsgSenderUid: String
          _tmpLastMsgSenderUid = _stmt.getText(_columnIndexOfLastMsgSenderUid)
          val _tmpLastMsgSenderName: String
          _tmpLastMsgSenderName = _stmt.getText(_columnIndexOfLastMsgSenderName)
          val _tmpUnreadCount: Int
          _tmpUnreadCount = _stmt.getLong(_columnIndexOfUnreadCount).toInt()
          val _tmpIsTop: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsTop).toInt()
          // Any nonzero stored value counts as true, so a 2 written by other SQL still reads as
          // pinned.
          _tmpIsTop = _tmp != 0
          val _tmpNotifyLevel: Int
          _tmpNotifyLevel = _stmt.getLong(_columnIndexOfNotifyLevel).toInt()
          val _tmpIsDeleted: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfIsDeleted).toInt()
          _tmpIsDeleted = _tmp_1 != 0
          val _tmpClearMsgId: Long
          _tmpClearMsgId = _stmt.getLong(_columnIndexOfClearMsgId)
          val _tmpLastReadMsgId: Long
          _tmpLastReadMsgId = _stmt.getLong(_columnIndexOfLastReadMsgId)
          val _tmpSortKey: Long
          _tmpSortKey = _stmt.getLong(_columnIndexOfSortKey)
          val _tmpDraftText: String
          _tmpDraftText = _stmt.getText(_columnIndexOfDraftText)
          val _tmpDraftUpdateTime: Long
          _tmpDraftUpdateTime = _stmt.getLong(_columnIndexOfDraftUpdateTime)
          val _tmpUpdateTime: Long
          _tmpUpdateTime = _stmt.getLong(_columnIndexOfUpdateTime)
          val _tmpIsOfficial: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfIsOfficial).toInt()
          _tmpIsOfficial = _tmp_2 != 0
          val _tmpIsOnline: Boolean
          val _tmp_3: Int
          _tmp_3 = _stmt.getLong(_columnIndexOfIsOnline).toInt()
          _tmpIsOnline = _tmp_3 != 0
          // Arguments are passed by position, so their order has to follow ImSessionEntity's
          // constructor parameters exactly.
          _item = ImSessionEntity(_tmpSessionId,_tmpSessionType,_tmpDisplayName,_tmpDisplayAvatar,_tmpOtherUid,_tmpGroupId,_tmpMemberCount,_tmpLastMsgId,_tmpLastMsgContent,_tmpLastMsgTime,_tmpLastMsgSenderUid,_tmpLastMsgSenderName,_tmpUnreadCount,_tmpIsTop,_tmpNotifyLevel,_tmpIsDeleted,_tmpClearMsgId,_tmpLastReadMsgId,_tmpSortKey,_tmpDraftText,_tmpDraftUpdateTime,_tmpUpdateTime,_tmpIsOfficial,_tmpIsOnline)
          _result.add(_item)
        }
        _result
      } finally {
        // Closing in finally frees the prepared statement even when a column lookup or row mapping
        // throws midway.
        _stmt.close()
      }
    }
  }

  /**
   * Emits the one row whose sessionId matches, or null when there is none. There is no isDeleted
   * filter, so a session hidden from the visible list is still emitted here, and the query re-runs
   * after any change to im_session, not only to this row.
   */
  public override fun observeSession(sessionId: String): Flow<ImSessionEntity?> {
    val _sql: String = "SELECT * FROM im_session WHERE sessionId = ? LIMIT 1"
    return createFlow(__db, false, arrayOf("im_session")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // The only parameter; SQLite placeholder positions start at 1.
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, sessionId)
        val _columnIndexOfSessionId: Int = getColumnIndexOrThrow(_stmt, "sessionId")
        val _columnIndexOfSessionType: Int = getColumnIndexOrThrow(_stmt, "sessionType")
        val _columnIndexOfDisplayName: Int = getColumnIndexOrThrow(_stmt, "displayName")
        val _columnIndexOfDisplayAvatar: Int = getColumnIndexOrThrow(_stmt, "displayAvatar")
        val _columnIndexOfOtherUid: Int = getColumnIndexOrThrow(_stmt, "otherUid")
        val _columnIndexOfGroupId: Int = getColumnIndexOrThrow(_stmt, "groupId")
        val _columnIndexOfMemberCount: Int = getColumnIndexOrThrow(_stmt, "memberCount")
        val _columnIndexOfLastMsgId: Int = getColumnIndexOrThrow(_stmt, "lastMsgId")
        val _columnIndexOfLastMsgContent: Int = getColumnIndexOrThrow(_stmt, "lastMsgContent")
        val _columnIndexOfLastMsgTime: Int = getColumnIndexOrThrow(_stmt, "lastMsgTime")
        val _columnIndexOfLastMsgSenderUid: Int = getColumnIndexOrThrow(_stmt, "lastMsgSenderUid")
        val _columnIndexOfLastMsgSenderName: Int = getColumnIndexOrThrow(_stmt, "lastMsgSenderName")
        val _columnIndexOfUnreadCount: Int = getColumnIndexOrThrow(_stmt, "unreadCount")
        val _columnIndexOfIsTop: Int = getColumnIndexOrThrow(_stmt, "isTop")
        val _columnIndexOfNotifyLevel: Int = getColumnIndexOrThrow(_stmt, "notifyLevel")
        val _columnIndexOfIsDeleted: Int = getColumnIndexOrThrow(_stmt, "isDeleted")
        val _columnIndexOfClearMsgId: Int = getColumnIndexOrThrow(_stmt, "clearMsgId")
        val _columnIndexOfLastReadMsgId: Int = getColumnIndexOrThrow(_stmt, "lastReadMsgId")
        val _columnIndexOfSortKey: Int = getColumnIndexOrThrow(_stmt, "sortKey")
        val _columnIndexOfDraftText: Int = getColumnIndexOrThrow(_stmt, "draftText")
        val _columnIndexOfDraftUpdateTime: Int = getColumnIndexOrThrow(_stmt, "draftUpdateTime")
        val _columnIndexOfUpdateTime: Int = getColumnIndexOrThrow(_stmt, "updateTime")
        val _columnIndexOfIsOfficial: Int = getColumnIndexOrThrow(_stmt, "isOfficial")
        val _columnIndexOfIsOnline: Int = getColumnIndexOrThrow(_stmt, "isOnline")
        val _result: ImSessionEntity?
        if (_stmt.step()) {
          val _tmpSessionId: String
          _tmpSessionId = _stmt.getText(_columnIndexOfSessionId)
          val _tmpSessionType: Int
          _tmpSessionType = _stmt.getLong(_columnIndexOfSessionType).toInt()
          val _tmpDisplayName: String
          _tmpDisplayName = _stmt.getText(_columnIndexOfDisplayName)
          val _tmpDisplayAvatar: String
          _tmpDisplayAvatar = _stmt.getText(_columnIndexOfDisplayAvatar)
          val _tmpOtherUid: String?
          if (_stmt.isNull(_columnIndexOfOtherUid)) {
            _tmpOtherUid = null
          } else {
            _tmpOtherUid = _stmt.getText(_columnIndexOfOtherUid)
          }
          val _tmpGroupId: String?
          if (_stmt.isNull(_columnIndexOfGroupId)) {
            _tmpGroupId = null
          } else {
            _tmpGroupId = _stmt.getText(_columnIndexOfGroupId)
          }
          val _tmpMemberCount: Int
          _tmpMemberCount = _stmt.getLong(_columnIndexOfMemberCount).toInt()
          val _tmpLastMsgId: Long
          _tmpLastMsgId = _stmt.getLong(_columnIndexOfLastMsgId)
          val _tmpLastMsgContent: String
          _tmpLastMsgContent = _stmt.getText(_columnIndexOfLastMsgContent)
          val _tmpLastMsgTime: Long
          _tmpLastMsgTime = _stmt.getLong(_columnIndexOfLastMsgTime)
          val _tmpLastMsgSenderUid: String
          _tmpLastMsgSenderUid = _stmt.getText(_columnIndexOfLastMsgSenderUid)
          val _tmpLastMsgSenderName: String
          _tmpLastMsgSenderName = _stmt.getText(_columnIndexOfLastMsgSenderName)
          val _tmpUnreadCount: Int
          _tmpUnreadCount = _stmt.getLong(_columnIndexOfUnreadCount).toInt()
          val _tmpIsTop: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsTop).toInt()
          _tmpIsTop = _tmp != 0
          val _tmpNotifyLevel: Int
          _tmpNotifyLevel = _stmt.getLong(_columnIndexOfNotifyLevel).toInt()
          val _tmpIsDeleted: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfIsDeleted).toInt()
          _tmpIsDeleted = _tmp_1 != 0
          val _tmpClearMsgId: Long
          _tmpClearMsgId = _stmt.getLong(_columnIndexOfClearMsgId)
          val _tmpLastReadMsgId: Long
          _tmpLastReadMsgId = _stmt.getLong(_columnIndexOfLastReadMsgId)
          val _tmpSortKey: Long
          _tmpSortKey = _stmt.getLong(_columnIndexOfSortKey)
          val _tmpDraftText: String
          _tmpDraftText = _stmt.getText(_columnIndexOfDraftText)
          val _tmpDraftUpdateTime: Long
          _tmpDraftUpdateTime = _stmt.getLong(_columnIndexOfDraftUpdateTime)
          val _tmpUpdateTime: Long
          _tmpUpdateTime = _stmt.getLong(_columnIndexOfUpdateTime)
          val _tmpIsOfficial: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfIsOfficial).toInt()
          _tmpIsOfficial = _tmp_2 != 0
          val _tmpIsOnline: Boolean
          val _tmp_3: Int
          _tmp_3 = _stmt.getLong(_columnIndexOfIsOnline).toInt()
          _tmpIsOnline = _tmp_3 != 0
          _result =
              ImSessionEntity(_tmpSessionId,_tmpSessionType,_tmpDisplayName,_tmpDisplayAvatar,_tmpOtherUid,_tmpGroupId,_tmpMemberCount,_tmpLastMsgId,_tmpLastMsgContent,_tmpLastMsgTime,_tmpLastMsgSenderUid,_tmpLastMsgSenderName,_tmpUnreadCount,_tmpIsTop,_tmpNotifyLevel,_tmpIsDeleted,_tmpClearMsgId,_tmpLastReadMsgId,_tmpSortKey,_tmpDraftText,_tmpDraftUpdateTime,_tmpUpdateTime,_tmpIsOfficial,_tmpIsOnline)
        } else {
          // No row with this sessionId gives null rather than an exception.
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * One-shot form of observeSession with the same SQL and mapping; it also returns rows whose
   * isDeleted flag is set, and null when the sessionId is unknown.
   */
  public override suspend fun getSession(sessionId: String): ImSessionEntity? {
    val _sql: String = "SELECT * FROM im_session WHERE sessionId = ? LIMIT 1"
    // Read-only connection without a transaction (read-only true, in transaction false), since it
    // runs a single SELECT.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, sessionId)
        val _columnIndexOfSessionId: Int = getColumnIndexOrThrow(_stmt, "sessionId")
        val _columnIndexOfSessionType: Int = getColumnIndexOrThrow(_stmt, "sessionType")
        val _columnIndexOfDisplayName: Int = getColumnIndexOrThrow(_stmt, "displayName")
        val _columnIndexOfDisplayAvatar: Int = getColumnIndexOrThrow(_stmt, "displayAvatar")
        val _columnIndexOfOtherUid: Int = getColumnIndexOrThrow(_stmt, "otherUid")
        val _columnIndexOfGroupId: Int = getColumnIndexOrThrow(_stmt, "groupId")
        val _columnIndexOfMemberCount: Int = getColumnIndexOrThrow(_stmt, "memberCount")
        val _columnIndexOfLastMsgId: Int = getColumnIndexOrThrow(_stmt, "lastMsgId")
        val _columnIndexOfLastMsgContent: Int = getColumnIndexOrThrow(_stmt, "lastMsgContent")
        val _columnIndexOfLastMsgTime: Int = getColumnIndexOrThrow(_stmt, "lastMsgTime")
        val _columnIndexOfLastMsgSenderUid: Int = getColumnIndexOrThrow(_stmt, "lastMsgSenderUid")
        val _columnIndexOfLastMsgSenderName: Int = getColumnIndexOrThrow(_stmt, "lastMsgSenderName")
        val _columnIndexOfUnreadCount: Int = getColumnIndexOrThrow(_stmt, "unreadCount")
        val _columnIndexOfIsTop: Int = getColumnIndexOrThrow(_stmt, "isTop")
        val _columnIndexOfNotifyLevel: Int = getColumnIndexOrThrow(_stmt, "notifyLevel")
        val _columnIndexOfIsDeleted: Int = getColumnIndexOrThrow(_stmt, "isDeleted")
        val _columnIndexOfClearMsgId: Int = getColumnIndexOrThrow(_stmt, "clearMsgId")
        val _columnIndexOfLastReadMsgId: Int = getColumnIndexOrThrow(_stmt, "lastReadMsgId")
        val _columnIndexOfSortKey: Int = getColumnIndexOrThrow(_stmt, "sortKey")
        val _columnIndexOfDraftText: Int = getColumnIndexOrThrow(_stmt, "draftText")
        val _columnIndexOfDraftUpdateTime: Int = getColumnIndexOrThrow(_stmt, "draftUpdateTime")
        val _columnIndexOfUpdateTime: Int = getColumnIndexOrThrow(_stmt, "updateTime")
        val _columnIndexOfIsOfficial: Int = getColumnIndexOrThrow(_stmt, "isOfficial")
        val _columnIndexOfIsOnline: Int = getColumnIndexOrThrow(_stmt, "isOnline")
        val _result: ImSessionEntity?
        if (_stmt.step()) {
          val _tmpSessionId: String
          _tmpSessionId = _stmt.getText(_columnIndexOfSessionId)
          val _tmpSessionType: Int
          _tmpSessionType = _stmt.getLong(_columnIndexOfSessionType).toInt()
          val _tmpDisplayName: String
          _tmpDisplayName = _stmt.getText(_columnIndexOfDisplayName)
          val _tmpDisplayAvatar: String
          _tmpDisplayAvatar = _stmt.getText(_columnIndexOfDisplayAvatar)
          val _tmpOtherUid: String?
          if (_stmt.isNull(_columnIndexOfOtherUid)) {
            _tmpOtherUid = null
          } else {
            _tmpOtherUid = _stmt.getText(_columnIndexOfOtherUid)
          }
          val _tmpGroupId: String?
          if (_stmt.isNull(_columnIndexOfGroupId)) {
            _tmpGroupId = null
          } else {
            _tmpGroupId = _stmt.getText(_columnIndexOfGroupId)
          }
          val _tmpMemberCount: Int
          _tmpMemberCount = _stmt.getLong(_columnIndexOfMemberCount).toInt()
          val _tmpLastMsgId: Long
          _tmpLastMsgId = _stmt.getLong(_columnIndexOfLastMsgId)
          val _tmpLastMsgContent: String
          _tmpLastMsgContent = _stmt.getText(_columnIndexOfLastMsgContent)
          val _tmpLastMsgTime: Long
          _tmpLastMsgTime = _stmt.getLong(_columnIndexOfLastMsgTime)
          val _tmpLastMsgSenderUid: String
          _tmpLastMsgSenderUid = _stmt.getText(_columnIndexOfLastMsgSenderUid)
          val _tmpLastMsgSenderName: String
          _tmpLastMsgSenderName = _stmt.getText(_columnIndexOfLastMsgSenderName)
          val _tmpUnreadCount: Int
          _tmpUnreadCount = _stmt.getLong(_columnIndexOfUnreadCount).toInt()
          val _tmpIsTop: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsTop).toInt()
          _tmpIsTop = _tmp != 0
          val _tmpNotifyLevel: Int
          _tmpNotifyLevel = _stmt.getLong(_columnIndexOfNotifyLevel).toInt()
          val _tmpIsDeleted: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfIsDeleted).toInt()
          _tmpIsDeleted = _tmp_1 != 0
          val _tmpClearMsgId: Long
          _tmpClearMsgId = _stmt.getLong(_columnIndexOfClearMsgId)
          val _tmpLastReadMsgId: Long
          _tmpLastReadMsgId = _stmt.getLong(_columnIndexOfLastReadMsgId)
          val _tmpSortKey: Long
          _tmpSortKey = _stmt.getLong(_columnIndexOfSortKey)
          val _tmpDraftText: String
          _tmpDraftText = _stmt.getText(_columnIndexOfDraftText)
          val _tmpDraftUpdateTime: Long
          _tmpDraftUpdateTime = _stmt.getLong(_columnIndexOfDraftUpdateTime)
          val _tmpUpdateTime: Long
          _tmpUpdateTime = _stmt.getLong(_columnIndexOfUpdateTime)
          val _tmpIsOfficial: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfIsOfficial).toInt()
          _tmpIsOfficial = _tmp_2 != 0
          val _tmpIsOnline: Boolean
          val _tmp_3: Int
          _tmp_3 = _stmt.getLong(_columnIndexOfIsOnline).toInt()
          _tmpIsOnline = _tmp_3 != 0
          _result =
              ImSessionEntity(_tmpSessionId,_tmpSessionType,_tmpDisplayName,_tmpDisplayAvatar,_tmpOtherUid,_tmpGroupId,_tmpMemberCount,_tmpLastMsgId,_tmpLastMsgContent,_tmpLastMsgTime,_tmpLastMsgSenderUid,_tmpLastMsgSenderName,_tmpUnreadCount,_tmpIsTop,_tmpNotifyLevel,_tmpIsDeleted,_tmpClearMsgId,_tmpLastReadMsgId,_tmpSortKey,_tmpDraftText,_tmpDraftUpdateTime,_tmpUpdateTime,_tmpIsOfficial,_tmpIsOnline)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns the session row whose otherUid equals uid and whose sessionType is 1, or null when
   * none exists. Rows marked deleted are included. With no ORDER BY, SQLite decides which row
   * comes back when several match.
   */
  public override suspend fun getDirectSessionByUid(uid: String): ImSessionEntity? {
    val _sql: String = "SELECT * FROM im_session WHERE otherUid = ? AND sessionType = 1 LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // uid is non-null, so a row whose otherUid is NULL can never match this comparison.
        _stmt.bindText(_argIndex, uid)
        val _columnIndexOfSessionId: Int = getColumnIndexOrThrow(_stmt, "sessionId")
        val _columnIndexOfSessionType: Int = getColumnIndexOrThrow(_stmt, "sessionType")
        val _columnIndexOfDisplayName: Int = getColumnIndexOrThrow(_stmt, "displayName")
        val _columnIndexOfDisplayAvatar: Int = getColumnIndexOrThrow(_stmt, "displayAvatar")
        val _columnIndexOfOtherUid: Int = getColumnIndexOrThrow(_stmt, "otherUid")
        val _columnIndexOfGroupId: Int = getColumnIndexOrThrow(_stmt, "groupId")
        val _columnIndexOfMemberCount: Int = getColumnIndexOrThrow(_stmt, "memberCount")
        val _columnIndexOfLastMsgId: Int = getColumnIndexOrThrow(_stmt, "lastMsgId")
        val _columnIndexOfLastMsgContent: Int = getColumnIndexOrThrow(_stmt, "lastMsgContent")
        val _columnIndexOfLastMsgTime: Int = getColumnIndexOrThrow(_stmt, "lastMsgTime")
        val _columnIndexOfLastMsgSenderUid: Int = getColumnIndexOrThrow(_stmt, "lastMsgSenderUid")
        val _columnIndexOfLastMsgSenderName: Int = getColumnIndexOrThrow(_stmt, "lastMsgSenderName")
        val _columnIndexOfUnreadCount: Int = getColumnIndexOrThrow(_stmt, "unreadCount")
        val _columnIndexOfIsTop: Int = getColumnIndexOrThrow(_stmt, "isTop")
        val _columnIndexOfNotifyLevel: Int = getColumnIndexOrThrow(_stmt, "notifyLevel")
        val _columnIndexOfIsDeleted: Int = getColumnIndexOrThrow(_stmt, "isDeleted")
        val _columnIndexOfClearMsgId: Int = getColumnIndexOrThrow(_stmt, "clearMsgId")
        val _columnIndexOfLastReadMsgId: Int = getColumnIndexOrThrow(_stmt, "lastReadMsgId")
        val _columnIndexOfSortKey: Int = getColumnIndexOrThrow(_stmt, "sortKey")
        val _columnIndexOfDraftText: Int = getColumnIndexOrThrow(_stmt, "draftText")
        val _columnIndexOfDraftUpdateTime: Int = getColumnIndexOrThrow(_stmt, "draftUpdateTime")
        val _columnIndexOfUpdateTime: Int = getColumnIndexOrThrow(_stmt, "updateTime")
        val _columnIndexOfIsOfficial: Int = getColumnIndexOrThrow(_stmt, "isOfficial")
        val _columnIndexOfIsOnline: Int = getColumnIndexOrThrow(_stmt, "isOnline")
        val _result: ImSessionEntity?
        if (_stmt.step()) {
          val _tmpSessionId: String
          _tmpSessionId = _stmt.getText(_columnIndexOfSessionId)
          val _tmpSessionType: Int
          _tmpSessionType = _stmt.getLong(_columnIndexOfSessionType).toInt()
          val _tmpDisplayName: String
          _tmpDisplayName = _stmt.getText(_columnIndexOfDisplayName)
          val _tmpDisplayAvatar: String
          _tmpDisplayAvatar = _stmt.getText(_columnIndexOfDisplayAvatar)
          val _tmpOtherUid: String?
          if (_stmt.isNull(_columnIndexOfOtherUid)) {
            _tmpOtherUid = null
          } else {
            _tmpOtherUid = _stmt.getText(_columnIndexOfOtherUid)
          }
          val _tmpGroupId: String?
          if (_stmt.isNull(_columnIndexOfGroupId)) {
            _tmpGroupId = null
          } else {
            _tmpGroupId = _stmt.getText(_columnIndexOfGroupId)
          }
          val _tmpMemberCount: Int
          _tmpMemberCount = _stmt.getLong(_columnIndexOfMemberCount).toInt()
          val _tmpLastMsgId: Long
          _tmpLastMsgId = _stmt.getLong(_columnIndexOfLastMsgId)
          val _tmpLastMsgContent: String
          _tmpLastMsgContent = _stmt.getText(_columnIndexOfLastMsgContent)
          val _tmpLastMsgTime: Long
          _tmpLastMsgTime = _stmt.getLong(_columnIndexOfLastMsgTime)
          val _tmpLastMsgSenderUid: String
          _tmpLastMsgSenderUid = _stmt.getText(_columnIndexOfLastMsgSenderUid)
          val _tmpLastMsgSenderName: String
          _tmpLastMsgSenderName = _stmt.getText(_columnIndexOfLastMsgSenderName)
          val _tmpUnreadCount: Int
          _tmpUnreadCount = _stmt.getLong(_columnIndexOfUnreadCount).toInt()
          val _tmpIsTop: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsTop).toInt()
          _tmpIsTop = _tmp != 0
          val _tmpNotifyLevel: Int
          _tmpNotifyLevel = _stmt.getLong(_columnIndexOfNotifyLevel).toInt()
          val _tmpIsDeleted: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfIsDeleted).toInt()
          _tmpIsDeleted = _tmp_1 != 0
          val _tmpClearMsgId: Long
          _tmpClearMsgId = _stmt.getLong(_columnIndexOfClearMsgId)
          val _tmpLastReadMsgId: Long
          _tmpLastReadMsgId = _stmt.getLong(_columnIndexOfLastReadMsgId)
          val _tmpSortKey: Long
          _tmpSortKey = _stmt.getLong(_columnIndexOfSortKey)
          val _tmpDraftText: String
          _tmpDraftText = _stmt.getText(_columnIndexOfDraftText)
          val _tmpDraftUpdateTime: Long
          _tmpDraftUpdateTime = _stmt.getLong(_columnIndexOfDraftUpdateTime)
          val _tmpUpdateTime: Long
          _tmpUpdateTime = _stmt.getLong(_columnIndexOfUpdateTime)
          val _tmpIsOfficial: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfIsOfficial).toInt()
          _tmpIsOfficial = _tmp_2 != 0
          val _tmpIsOnline: Boolean
          val _tmp_3: Int
          _tmp_3 = _stmt.getLong(_columnIndexOfIsOnline).toInt()
          _tmpIsOnline = _tmp_3 != 0
          _result =
              ImSessionEntity(_tmpSessionId,_tmpSessionType,_tmpDisplayName,_tmpDisplayAvatar,_tmpOtherUid,_tmpGroupId,_tmpMemberCount,_tmpLastMsgId,_tmpLastMsgContent,_tmpLastMsgTime,_tmpLastMsgSenderUid,_tmpLastMsgSenderName,_tmpUnreadCount,_tmpIsTop,_tmpNotifyLevel,_tmpIsDeleted,_tmpClearMsgId,_tmpLastReadMsgId,_tmpSortKey,_tmpDraftText,_tmpDraftUpdateTime,_tmpUpdateTime,_tmpIsOfficial,_tmpIsOnline)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Counts every row in im_session, including those with isDeleted set, so the result can be
   * larger than the size of the visible list.
   */
  public override suspend fun countSessions(): Int {
    val _sql: String = "SELECT COUNT(*) FROM im_session"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Int
        // COUNT(*) always yields exactly one row, so the zero on the else branch is only a
        // fallback.
        if (_stmt.step()) {
          val _tmp: Int
          // The single unnamed result column is read by position 0, since there is no column name
          // to look up.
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
   * Changes only draftText and draftUpdateTime for one session. The updateTime argument is written
   * to the draftUpdateTime column; the row's own updateTime column is left as it was. An unknown
   * sessionId updates no row and raises no error.
   */
  public override suspend fun updateDraft(
    sessionId: String,
    draftText: String,
    updateTime: Long,
  ): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "UPDATE im_session SET draftText = ?, draftUpdateTime = ? WHERE sessionId = ?"
    // use closes the statement even when binding or stepping throws.
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      // Bind positions follow the SQL: 1 is the new draft text, 2 its time, 3 the sessionId in the
      // WHERE clause.
      _stmt.bindText(_argIndex, draftText)
      _argIndex = 2
      _stmt.bindLong(_argIndex, updateTime)
      _argIndex = 3
      _stmt.bindText(_argIndex, sessionId)
      // One step runs the UPDATE; there are no result rows to read.
      _stmt.step()
    }
  }

  /**
   * Removes the rows for good, unlike the isDeleted flag, which only hides a row from
   * observeVisibleSessions. The whole delete runs as one write transaction.
   */
  public override suspend fun deleteBySessionIds(sessionIds: List<String>): Unit =
      performSuspending(__db, false, true) { _connection ->
    val _stringBuilder: StringBuilder = StringBuilder()
    // The SQL is built on every call because the number of placeholders depends on the list size.
    _stringBuilder.append("DELETE FROM im_session WHERE sessionId IN (")
    val _inputSize: Int = sessionIds.size
    // appendPlaceholders writes one comma-separated question mark per id, so three ids give DELETE
    // FROM im_session WHERE sessionId IN (?,?,?).
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      // Ids are bound to positions 1 through n in list order, one placeholder each; a repeated id
      // just matches the same row twice, and an unknown id matches nothing.
      for (_item: String in sessionIds) {
        _stmt.bindText(_argIndex, _item)
        _argIndex++
      }
      // One step runs the DELETE; ids with no matching row are skipped without error.
      _stmt.step()
    }
  }

  /**
   * The class needs no type converters, since every column is stored directly as text or integer.
   */
  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
