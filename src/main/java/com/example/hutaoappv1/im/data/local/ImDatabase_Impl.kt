/*
 * Defines the SQLite schema behind ImDatabase: nine tables for chat sessions, messages, friends,
 * friend requests, groups, group members, cached files, stickers and key-value sync state. On
 * open, the delegate from createOpenDelegate creates any missing tables and stamps
 * room_master_table with its identity hash. onValidateSchema then compares each live table with
 * the expected columns and indices, in a fixed order, and stops at the first mismatch. The same
 * nine table names appear in dropAllTables, the invalidation tracker and clearAllTables, so adding
 * or renaming a table means changing every one of those lists. The DAO implementations are built
 * lazily on first request, each receives this database, and each accessor returns one shared
 * instance.
 */
package com.example.hutaoappv1.im.data.local

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.dropFtsSyncTriggers
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.sqlite.execSQL
import androidx.sqlite.SQLiteConnection
import java.util.LinkedHashMap
import kotlin.reflect.KClass

/**
 * Both warnings are silenced for the whole class. LocalVariableName covers the underscore-prefixed
 * locals, such as _columnsImSession, that onValidateSchema uses throughout.
 */
@Suppress("UNCHECKED_CAST", "LocalVariableName")
class ImDatabase_Impl : ImDatabase() {
  /**
   * Each DAO is wrapped in Kotlin's lazy, whose default mode is synchronized. The first caller on
   * any thread builds the DAO, and every later caller gets that same object. Passing this gives
   * the DAO the database it runs its statements against.
   */
  private val _imSessionDao: Lazy<ImSessionDao> = lazy {
    ImSessionDao_Impl(this)
  }

  /**
   * Backs messageDao(). Nothing is constructed until that accessor is first called, so opening the
   * database alone builds no DAO.
   */
  private val _imMessageDao: Lazy<ImMessageDao> = lazy {
    ImMessageDao_Impl(this)
  }

  private val _imSyncStateDao: Lazy<ImSyncStateDao> = lazy {
    ImSyncStateDao_Impl(this)
  }

  private val _imFriendApplyDao: Lazy<ImFriendApplyDao> = lazy {
    ImFriendApplyDao_Impl(this)
  }

  private val _imFriendDao: Lazy<ImFriendDao> = lazy {
    ImFriendDao_Impl(this)
  }

  private val _imGroupDao: Lazy<ImGroupDao> = lazy {
    ImGroupDao_Impl(this)
  }

  /**
   * Backs groupMemberDao(). It reads and writes im_group_member, whose two-column primary key is
   * set up in createAllTables.
   */
  private val _imGroupMemberDao: Lazy<ImGroupMemberDao> = lazy {
    ImGroupMemberDao_Impl(this)
  }

  private val _imStickerDao: Lazy<ImStickerDao> = lazy {
    ImStickerDao_Impl(this)
  }

  /**
   * Room calls this to get the object that creates, opens, migrates and validates the schema. The
   * delegate returned here is the only place in this class that runs DDL.
   */
  protected override fun createOpenDelegate(): RoomOpenDelegate {
    // The first argument is schema version 1. The second is the identity hash that createAllTables
    // also writes into room_master_table, and on a later open Room compares the stored hash with
    // this one. The third string is passed through as the legacy hash and is not used anywhere
    // else in this class.
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(1, "04a3927efbf4764c9e3a613e05cd48d0", "4830de864fc792617fd53e6e5fc311e3") {
      // Runs when the database file has no schema yet. Every statement uses IF NOT EXISTS, so
      // running it again after dropAllTables recreates only what is missing and does not fail on
      // tables that are already there.
      public override fun createAllTables(connection: SQLiteConnection) {
        // sessionId is the only primary-key column, so a second row with the same sessionId
        // conflicts with the first. otherUid and groupId are the only nullable columns here; every
        // other field must be given a value on insert.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `im_session` (`sessionId` TEXT NOT NULL, `sessionType` INTEGER NOT NULL, `displayName` TEXT NOT NULL, `displayAvatar` TEXT NOT NULL, `otherUid` TEXT, `groupId` TEXT, `memberCount` INTEGER NOT NULL, `lastMsgId` INTEGER NOT NULL, `lastMsgContent` TEXT NOT NULL, `lastMsgTime` INTEGER NOT NULL, `lastMsgSenderUid` TEXT NOT NULL, `lastMsgSenderName` TEXT NOT NULL, `unreadCount` INTEGER NOT NULL, `isTop` INTEGER NOT NULL, `notifyLevel` INTEGER NOT NULL, `isDeleted` INTEGER NOT NULL, `clearMsgId` INTEGER NOT NULL, `lastReadMsgId` INTEGER NOT NULL, `sortKey` INTEGER NOT NULL, `draftText` TEXT NOT NULL, `draftUpdateTime` INTEGER NOT NULL, `updateTime` INTEGER NOT NULL, `isOfficial` INTEGER NOT NULL, `isOnline` INTEGER NOT NULL, PRIMARY KEY(`sessionId`))")
        // SQLite can use a composite index only through a leftmost prefix of its columns. A filter
        // on isDeleted, or on isDeleted then isTop, can seek here. A filter on sortKey alone
        // cannot use this index as a seek, because it does not start with isDeleted.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_im_session_isDeleted_isTop_sortKey_lastMsgTime` ON `im_session` (`isDeleted`, `isTop`, `sortKey`, `lastMsgTime`)")
        // A single-column, non-unique index, so many sessions may share one sessionType value and
        // still be found without a full table scan.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_im_session_sessionType` ON `im_session` (`sessionType`)")
        // SQLite assigns localId through sqlite_sequence because of AUTOINCREMENT, so a value
        // freed by a delete is never handed out again. msgId, seq and every reply, file and recall
        // column are nullable, so a row can be stored with none of them set. clientMsgId,
        // sessionId and content must always be present.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `im_message` (`localId` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `msgId` INTEGER, `clientMsgId` TEXT NOT NULL, `sessionId` TEXT NOT NULL, `senderUid` TEXT NOT NULL, `senderNickname` TEXT NOT NULL, `senderDisplayNickname` TEXT NOT NULL, `senderShortName` TEXT NOT NULL, `senderAvatar` TEXT NOT NULL, `isOutgoing` INTEGER NOT NULL, `msgType` TEXT NOT NULL, `content` TEXT NOT NULL, `replyToMsgId` INTEGER, `replyToContent` TEXT, `replyToSenderUid` TEXT, `replyToSenderName` TEXT, `replyToMsgType` TEXT, `seq` INTEGER, `isAtAll` INTEGER NOT NULL, `atUids` TEXT, `fileId` TEXT, `fileUrl` TEXT, `fileInfo` TEXT, `coverFileId` TEXT, `coverUrl` TEXT, `status` INTEGER NOT NULL, `sendStatus` INTEGER NOT NULL, `recallUid` TEXT, `recallTime` INTEGER, `localPath` TEXT, `thumbnailLocalPath` TEXT, `uploadProgress` INTEGER NOT NULL, `errorMessage` TEXT, `createTime` INTEGER NOT NULL)")
        // This unique index allows at most one row per clientMsgId. Inserting a duplicate raises a
        // constraint failure unless the DAO's statement resolves the conflict itself, for example
        // with REPLACE or IGNORE.
        connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_im_message_clientMsgId` ON `im_message` (`clientMsgId`)")
        // Lets lookups on sessionId, or on sessionId plus msgId, seek instead of scanning. SQLite
        // stores NULL msgId values in the index as well, so rows without a msgId are still reached
        // through the sessionId prefix.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_im_message_sessionId_msgId` ON `im_message` (`sessionId`, `msgId`)")
        // Within one sessionId, the entries here are kept sorted by seq. A range or ORDER BY on
        // seq for a single session can therefore walk the index rather than sort the rows.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_im_message_sessionId_seq` ON `im_message` (`sessionId`, `seq`)")
        // The index is not unique, so several messages may point at the same fileId, and all of
        // them are found without a full scan.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_im_message_fileId` ON `im_message` (`fileId`)")
        // uid is the primary key, so each user appears at most once. The table declares no
        // secondary index, which matches the empty index set expected for im_friend in
        // onValidateSchema.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `im_friend` (`uid` TEXT NOT NULL, `nickname` TEXT NOT NULL, `avatar` TEXT NOT NULL, `remarkName` TEXT NOT NULL, `source` TEXT NOT NULL, `status` INTEGER NOT NULL, `isOnline` INTEGER NOT NULL, `createTime` INTEGER NOT NULL, `updateTime` INTEGER NOT NULL, PRIMARY KEY(`uid`))")
        // applyId is the single primary-key column and, unlike localId in im_message, is declared
        // without AUTOINCREMENT. Writing a request whose applyId already exists conflicts with the
        // stored row instead of adding a second one.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `im_friend_apply` (`applyId` INTEGER NOT NULL, `fromUid` TEXT NOT NULL, `fromNickname` TEXT NOT NULL, `fromAvatar` TEXT NOT NULL, `toUid` TEXT NOT NULL, `applyMsg` TEXT NOT NULL, `source` TEXT NOT NULL, `status` INTEGER NOT NULL, `createTime` INTEGER NOT NULL, PRIMARY KEY(`applyId`))")
        // This non-unique index lets rows be filtered by status without reading the whole table.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_im_friend_apply_status` ON `im_friend_apply` (`status`)")
        // groupId is the single primary key. Every column is NOT NULL, so a row can be written
        // only with all fifteen values supplied.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `im_group` (`groupId` TEXT NOT NULL, `ownerUid` TEXT NOT NULL, `groupName` TEXT NOT NULL, `groupAvatar` TEXT NOT NULL, `notice` TEXT NOT NULL, `joinType` INTEGER NOT NULL, `invitePermission` INTEGER NOT NULL, `memberCount` INTEGER NOT NULL, `isGlobal` INTEGER NOT NULL, `myRole` INTEGER NOT NULL, `myGroupNickname` TEXT NOT NULL, `myNotifyLevel` INTEGER NOT NULL, `status` INTEGER NOT NULL, `createTime` INTEGER NOT NULL, `updateTime` INTEGER NOT NULL, PRIMARY KEY(`groupId`))")
        // The key spans groupId and uid, so one uid may appear once in each group and in any
        // number of groups. onValidateSchema expects groupId at primary-key position 1 and uid at
        // position 2, following this order.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `im_group_member` (`groupId` TEXT NOT NULL, `uid` TEXT NOT NULL, `nickname` TEXT NOT NULL, `avatar` TEXT NOT NULL, `groupNickname` TEXT NOT NULL, `displayNickname` TEXT NOT NULL, `role` INTEGER NOT NULL, `isOnline` INTEGER NOT NULL, `joinTime` INTEGER NOT NULL, PRIMARY KEY(`groupId`, `uid`))")
        // Only width, height and duration may be NULL; every other column, including localPath,
        // needs a value. fileId is the primary key, so each file has at most one cache row.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `im_file_cache` (`fileId` TEXT NOT NULL, `fileType` TEXT NOT NULL, `mimeType` TEXT NOT NULL, `fileName` TEXT NOT NULL, `fileSize` INTEGER NOT NULL, `fileExt` TEXT NOT NULL, `width` INTEGER, `height` INTEGER, `duration` INTEGER, `localPath` TEXT NOT NULL, `downloadStatus` INTEGER NOT NULL, `lastAccessTime` INTEGER NOT NULL, `createTime` INTEGER NOT NULL, PRIMARY KEY(`fileId`))")
        // fileId is the primary key, so the same sticker cannot be stored twice. sortOrder is a
        // plain NOT NULL integer with no index.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `im_sticker` (`fileId` TEXT NOT NULL, `fileUrl` TEXT NOT NULL, `localPath` TEXT NOT NULL, `sortOrder` INTEGER NOT NULL, `createTime` INTEGER NOT NULL, PRIMARY KEY(`fileId`))")
        // Each key holds exactly one value string and its updateTime. Writing the same key again
        // either conflicts or replaces the row, depending on the DAO statement used.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `im_sync_state` (`key` TEXT NOT NULL, `value` TEXT NOT NULL, `updateTime` INTEGER NOT NULL, PRIMARY KEY(`key`))")
        // This table holds the identity hash that Room checks on open. It is not one of the entity
        // tables, so dropAllTables, clearAllTables and the invalidation tracker all leave it
        // untouched.
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        // INSERT OR REPLACE on a fixed id keeps exactly one row, so rerunning createAllTables
        // overwrites the stored hash rather than adding a second row. The literal has to stay
        // equal to the identity hash passed to RoomOpenDelegate above.
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '04a3927efbf4764c9e3a613e05cd48d0')")
      }

      // Drops the nine entity tables, each with IF EXISTS, so a partly built schema does not make
      // this fail. Dropping a table in SQLite also drops its indices, which is why no DROP INDEX
      // statements appear.
      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `im_session`")
        connection.execSQL("DROP TABLE IF EXISTS `im_message`")
        connection.execSQL("DROP TABLE IF EXISTS `im_friend`")
        connection.execSQL("DROP TABLE IF EXISTS `im_friend_apply`")
        connection.execSQL("DROP TABLE IF EXISTS `im_group`")
        connection.execSQL("DROP TABLE IF EXISTS `im_group_member`")
        connection.execSQL("DROP TABLE IF EXISTS `im_file_cache`")
        connection.execSQL("DROP TABLE IF EXISTS `im_sticker`")
        connection.execSQL("DROP TABLE IF EXISTS `im_sync_state`")
      }

      // No work follows first creation, because createAllTables has already built the tables and
      // written the identity row.
      public override fun onCreate(connection: SQLiteConnection) {
      }

      public override fun onOpen(connection: SQLiteConnection) {
        // Sets up the invalidation tracker on every connection that is opened. Writes to the
        // tables listed in createInvalidationTracker can then be reported to observers of those
        // tables.
        internalInitInvalidationTracker(connection)
      }

      public override fun onPreMigrate(connection: SQLiteConnection) {
        // Removes any FTS sync triggers before a migration changes tables. No table here is
        // registered with a shadow table, because the shadow map in createInvalidationTracker is
        // empty.
        dropFtsSyncTriggers(connection)
      }

      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      // Checks the nine tables in a fixed order, each against an expected TableInfo built by hand.
      // It returns a failed result at the first table that differs, so the tables after it are not
      // examined on that run.
      public override fun onValidateSchema(connection: SQLiteConnection): RoomOpenDelegate.ValidationResult {
        // LinkedHashMap keeps insertion order, which only affects how the Expected text prints.
        // Comparing two column maps for equality does not depend on their order.
        val _columnsImSession: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        // The arguments are name, declared type, notNull, primary-key position, default value and
        // origin. Here sessionId is TEXT, notNull is true and its key position is 1. Ordinary
        // columns use position 0, and none of them has a default, so the live table must declare
        // no DEFAULT either.
        _columnsImSession.put("sessionId", TableInfo.Column("sessionId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsImSession.put("sessionType", TableInfo.Column("sessionType", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsImSession.put("displayName", TableInfo.Column("displayName", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsImSession.put("displayAvatar", TableInfo.Column("displayAvatar", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // notNull is false here because otherUid was created without NOT NULL. If the live column
        // had NOT NULL, this entry would no longer match and validation would fail on im_session.
        _columnsImSession.put("otherUid", TableInfo.Column("otherUid", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsImSession.put("groupId", TableInfo.Column("groupId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsImSession.put("memberCount", TableInfo.Column("memberCount", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsImSession.put("lastMsgId", TableInfo.Column("lastMsgId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsImSession.put("lastMsgContent", TableInfo.Column("lastMsgContent", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsImSession.put("lastMsgTime", TableInfo.Column("lastMsgTime", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsImSession.put("lastMsgSenderUid", TableInfo.Column("lastMsgSenderUid", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsImSession.put("lastMsgSenderName", TableInfo.Column("lastMsgSenderName", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsImSession.put("unreadCount", TableInfo.Column("unreadCount", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsImSession.put("isTop", TableInfo.Column("isTop", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsImSession.put("notifyLevel", TableInfo.Column("notifyLevel", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsImSession.put("isDeleted", TableInfo.Column("isDeleted", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsImSession.put("clearMsgId", TableInfo.Column("clearMsgId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsImSession.put("lastReadMsgId", TableInfo.Column("lastReadMsgId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsImSession.put("sortKey", TableInfo.Column("sortKey", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsImSession.put("draftText", TableInfo.Column("draftText", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsImSession.put("draftUpdateTime", TableInfo.Column("draftUpdateTime", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsImSession.put("updateTime", TableInfo.Column("updateTime", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsImSession.put("isOfficial", TableInfo.Column("isOfficial", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsImSession.put("isOnline", TableInfo.Column("isOnline", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // An empty set means the live table must declare no foreign keys for the comparison to
        // pass.
        val _foreignKeysImSession: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesImSession: MutableSet<TableInfo.Index> = mutableSetOf()
        // The arguments are index name, unique flag, column list and per-column sort order. This
        // entry expects a non-unique index over four columns, all ASC. Renaming the index in
        // createAllTables without changing it here would make im_session fail validation.
        _indicesImSession.add(TableInfo.Index("index_im_session_isDeleted_isTop_sortKey_lastMsgTime", false, listOf("isDeleted", "isTop", "sortKey", "lastMsgTime"), listOf("ASC", "ASC", "ASC", "ASC")))
        _indicesImSession.add(TableInfo.Index("index_im_session_sessionType", false, listOf("sessionType"), listOf("ASC")))
        val _infoImSession: TableInfo = TableInfo("im_session", _columnsImSession, _foreignKeysImSession, _indicesImSession)
        // read builds the TableInfo of the live table from the open connection, so the comparison
        // below checks what the file actually contains.
        val _existingImSession: TableInfo = read(connection, "im_session")
        // This comparison covers the table name, columns, foreign keys and indices together; any
        // one difference counts as a mismatch.
        if (!_infoImSession.equals(_existingImSession)) {
          // Returning false stops validation at this table. The message joins the table and entity
          // names with the Expected and Found descriptions, and trimMargin removes everything up
          // to each leading |, so both blocks start at the left edge.
          return RoomOpenDelegate.ValidationResult(false, """
              |im_session(com.example.hutaoappv1.im.data.local.ImSessionEntity).
              | Expected:
              |""".trimMargin() + _infoImSession + """
              |
              | Found:
              |""".trimMargin() + _existingImSession)
        }
        // Same pattern for im_message. Its 34 columns here must match createAllTables in name,
        // type and nullability.
        val _columnsImMessage: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        // localId is the only primary-key column, so its key position is 1.
        _columnsImMessage.put("localId", TableInfo.Column("localId", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        // msgId is nullable, so its notNull flag is false. Its INTEGER type must still match the
        // live column.
        _columnsImMessage.put("msgId", TableInfo.Column("msgId", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsImMessage.put("clientMsgId", TableInfo.Column("clientMsgId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsImMessage.put("sessionId", TableInfo.Column("sessionId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsImMessage.put("senderUid", TableInfo.Column("senderUid", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsImMessage.put("senderNickname", TableInfo.Column("senderNickname", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsImMessage.put("senderDisplayNickname", TableInfo.Column("senderDisplayNickname", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsImMessage.put("senderShortName", TableInfo.Column("senderShortName", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsImMessage.put("senderAvatar", TableInfo.Column("senderAvatar", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsImMessage.put("isOutgoing", TableInfo.Column("isOutgoing", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsImMessage.put("msgType", TableInfo.Column("msgType", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsImMessage.put("content", TableInfo.Column("content", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsImMessage.put("replyToMsgId", TableInfo.Column("replyToMsgId", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsImMessage.put("replyToContent", TableInfo.Column("replyToContent", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsImMessage.put("replyToSenderUid", TableInfo.Column("replyToSenderUid", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsImMessage.put("replyToSenderName", TableInfo.Column("replyToSenderName", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsImMessage.put("replyToMsgType", TableInfo.Column("replyToMsgType", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsImMessage.put("seq", TableInfo.Column("seq", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsImMessage.put("isAtAll", TableInfo.Column("isAtAll", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsImMessage.put("atUids", TableInfo.Column("atUids", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsImMessage.put("fileId", TableInfo.Column("fileId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsImMessage.put("fileUrl", TableInfo.Column("fileUrl", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsImMessage.put("fileInfo", TableInfo.Column("fileInfo", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsImMessage.put("coverFileId", TableInfo.Column("coverFileId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsImMessage.put("coverUrl", TableInfo.Column("coverUrl", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsImMessage.put("status", TableInfo.Column("status", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsImMessage.put("sendStatus", TableInfo.Column("sendStatus", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsImMessage.put("recallUid", TableInfo.Column("recallUid", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsImMessage.put("recallTime", TableInfo.Column("recallTime", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsImMessage.put("localPath", TableInfo.Column("localPath", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsImMessage.put("thumbnailLocalPath", TableInfo.Column("thumbnailLocalPath", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsImMessage.put("uploadProgress", TableInfo.Column("uploadProgress", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsImMessage.put("errorMessage", TableInfo.Column("errorMessage", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsImMessage.put("createTime", TableInfo.Column("createTime", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysImMessage: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesImMessage: MutableSet<TableInfo.Index> = mutableSetOf()
        // This is the only index in the schema with the unique flag set to true. It must agree
        // with the CREATE UNIQUE INDEX statement for clientMsgId, or im_message fails validation.
        _indicesImMessage.add(TableInfo.Index("index_im_message_clientMsgId", true, listOf("clientMsgId"), listOf("ASC")))
        _indicesImMessage.add(TableInfo.Index("index_im_message_sessionId_msgId", false, listOf("sessionId", "msgId"), listOf("ASC", "ASC")))
        _indicesImMessage.add(TableInfo.Index("index_im_message_sessionId_seq", false, listOf("sessionId", "seq"), listOf("ASC", "ASC")))
        _indicesImMessage.add(TableInfo.Index("index_im_message_fileId", false, listOf("fileId"), listOf("ASC")))
        val _infoImMessage: TableInfo = TableInfo("im_message", _columnsImMessage, _foreignKeysImMessage, _indicesImMessage)
        val _existingImMessage: TableInfo = read(connection, "im_message")
        if (!_infoImMessage.equals(_existingImMessage)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |im_message(com.example.hutaoappv1.im.data.local.ImMessageEntity).
              | Expected:
              |""".trimMargin() + _infoImMessage + """
              |
              | Found:
              |""".trimMargin() + _existingImMessage)
        }
        // im_friend declares no indices, so its expected index set stays empty. Any extra index
        // found on the live table would therefore be reported as a mismatch.
        val _columnsImFriend: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsImFriend.put("uid", TableInfo.Column("uid", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsImFriend.put("nickname", TableInfo.Column("nickname", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsImFriend.put("avatar", TableInfo.Column("avatar", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsImFriend.put("remarkName", TableInfo.Column("remarkName", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsImFriend.put("source", TableInfo.Column("source", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsImFriend.put("status", TableInfo.Column("status", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsImFriend.put("isOnline", TableInfo.Column("isOnline", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsImFriend.put("createTime", TableInfo.Column("createTime", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsImFriend.put("updateTime", TableInfo.Column("updateTime", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysImFriend: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesImFriend: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoImFriend: TableInfo = TableInfo("im_friend", _columnsImFriend, _foreignKeysImFriend, _indicesImFriend)
        val _existingImFriend: TableInfo = read(connection, "im_friend")
        if (!_infoImFriend.equals(_existingImFriend)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |im_friend(com.example.hutaoappv1.im.data.local.ImFriendEntity).
              | Expected:
              |""".trimMargin() + _infoImFriend + """
              |
              | Found:
              |""".trimMargin() + _existingImFriend)
        }
        // im_friend_apply expects exactly one secondary index, the one on status.
        val _columnsImFriendApply: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsImFriendApply.put("applyId", TableInfo.Column("applyId", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsImFriendApply.put("fromUid", TableInfo.Column("fromUid", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsImFriendApply.put("fromNickname", TableInfo.Column("fromNickname", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsImFriendApply.put("fromAvatar", TableInfo.Column("fromAvatar", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsImFriendApply.put("toUid", TableInfo.Column("toUid", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsImFriendApply.put("applyMsg", TableInfo.Column("applyMsg", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsImFriendApply.put("source", TableInfo.Column("source", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsImFriendApply.put("status", TableInfo.Column("status", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsImFriendApply.put("createTime", TableInfo.Column("createTime", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysImFriendApply: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesImFriendApply: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesImFriendApply.add(TableInfo.Index("index_im_friend_apply_status", false, listOf("status"), listOf("ASC")))
        val _infoImFriendApply: TableInfo = TableInfo("im_friend_apply", _columnsImFriendApply, _foreignKeysImFriendApply, _indicesImFriendApply)
        val _existingImFriendApply: TableInfo = read(connection, "im_friend_apply")
        if (!_infoImFriendApply.equals(_existingImFriendApply)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |im_friend_apply(com.example.hutaoappv1.im.data.local.ImFriendApplyEntity).
              | Expected:
              |""".trimMargin() + _infoImFriendApply + """
              |
              | Found:
              |""".trimMargin() + _existingImFriendApply)
        }
        // im_group is checked like im_friend: one primary-key column and no secondary indices.
        val _columnsImGroup: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsImGroup.put("groupId", TableInfo.Column("groupId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsImGroup.put("ownerUid", TableInfo.Column("ownerUid", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsImGroup.put("groupName", TableInfo.Column("groupName", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsImGroup.put("groupAvatar", TableInfo.Column("groupAvatar", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsImGroup.put("notice", TableInfo.Column("notice", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsImGroup.put("joinType", TableInfo.Column("joinType", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsImGroup.put("invitePermission", TableInfo.Column("invitePermission", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsImGroup.put("memberCount", TableInfo.Column("memberCount", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsImGroup.put("isGlobal", TableInfo.Column("isGlobal", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsImGroup.put("myRole", TableInfo.Column("myRole", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsImGroup.put("myGroupNickname", TableInfo.Column("myGroupNickname", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsImGroup.put("myNotifyLevel", TableInfo.Column("myNotifyLevel", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsImGroup.put("status", TableInfo.Column("status", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsImGroup.put("createTime", TableInfo.Column("createTime", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsImGroup.put("updateTime", TableInfo.Column("updateTime", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysImGroup: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesImGroup: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoImGroup: TableInfo = TableInfo("im_group", _columnsImGroup, _foreignKeysImGroup, _indicesImGroup)
        val _existingImGroup: TableInfo = read(connection, "im_group")
        if (!_infoImGroup.equals(_existingImGroup)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |im_group(com.example.hutaoappv1.im.data.local.ImGroupEntity).
              | Expected:
              |""".trimMargin() + _infoImGroup + """
              |
              | Found:
              |""".trimMargin() + _existingImGroup)
        }
        // im_group_member is the only table here whose primary key spans two columns.
        val _columnsImGroupMember: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsImGroupMember.put("groupId", TableInfo.Column("groupId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        // A key position of 2 puts uid second in the composite key. Swapping the positions would
        // no longer match PRIMARY KEY(groupId, uid).
        _columnsImGroupMember.put("uid", TableInfo.Column("uid", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsImGroupMember.put("nickname", TableInfo.Column("nickname", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsImGroupMember.put("avatar", TableInfo.Column("avatar", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsImGroupMember.put("groupNickname", TableInfo.Column("groupNickname", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsImGroupMember.put("displayNickname", TableInfo.Column("displayNickname", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsImGroupMember.put("role", TableInfo.Column("role", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsImGroupMember.put("isOnline", TableInfo.Column("isOnline", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsImGroupMember.put("joinTime", TableInfo.Column("joinTime", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysImGroupMember: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesImGroupMember: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoImGroupMember: TableInfo = TableInfo("im_group_member", _columnsImGroupMember, _foreignKeysImGroupMember, _indicesImGroupMember)
        val _existingImGroupMember: TableInfo = read(connection, "im_group_member")
        if (!_infoImGroupMember.equals(_existingImGroupMember)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |im_group_member(com.example.hutaoappv1.im.data.local.ImGroupMemberEntity).
              | Expected:
              |""".trimMargin() + _infoImGroupMember + """
              |
              | Found:
              |""".trimMargin() + _existingImGroupMember)
        }
        // im_file_cache is validated like the other tables, even though no DAO accessor in this
        // class serves it.
        val _columnsImFileCache: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsImFileCache.put("fileId", TableInfo.Column("fileId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsImFileCache.put("fileType", TableInfo.Column("fileType", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsImFileCache.put("mimeType", TableInfo.Column("mimeType", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsImFileCache.put("fileName", TableInfo.Column("fileName", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsImFileCache.put("fileSize", TableInfo.Column("fileSize", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsImFileCache.put("fileExt", TableInfo.Column("fileExt", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // width, height and duration are the only nullable columns in im_file_cache. Each has
        // notNull set to false.
        _columnsImFileCache.put("width", TableInfo.Column("width", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsImFileCache.put("height", TableInfo.Column("height", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsImFileCache.put("duration", TableInfo.Column("duration", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsImFileCache.put("localPath", TableInfo.Column("localPath", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsImFileCache.put("downloadStatus", TableInfo.Column("downloadStatus", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsImFileCache.put("lastAccessTime", TableInfo.Column("lastAccessTime", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsImFileCache.put("createTime", TableInfo.Column("createTime", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysImFileCache: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesImFileCache: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoImFileCache: TableInfo = TableInfo("im_file_cache", _columnsImFileCache, _foreignKeysImFileCache, _indicesImFileCache)
        val _existingImFileCache: TableInfo = read(connection, "im_file_cache")
        if (!_infoImFileCache.equals(_existingImFileCache)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |im_file_cache(com.example.hutaoappv1.im.data.local.ImFileCacheEntity).
              | Expected:
              |""".trimMargin() + _infoImFileCache + """
              |
              | Found:
              |""".trimMargin() + _existingImFileCache)
        }
        // im_sticker is expected to have five NOT NULL columns with fileId as its key.
        val _columnsImSticker: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsImSticker.put("fileId", TableInfo.Column("fileId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsImSticker.put("fileUrl", TableInfo.Column("fileUrl", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsImSticker.put("localPath", TableInfo.Column("localPath", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsImSticker.put("sortOrder", TableInfo.Column("sortOrder", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsImSticker.put("createTime", TableInfo.Column("createTime", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysImSticker: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesImSticker: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoImSticker: TableInfo = TableInfo("im_sticker", _columnsImSticker, _foreignKeysImSticker, _indicesImSticker)
        val _existingImSticker: TableInfo = read(connection, "im_sticker")
        if (!_infoImSticker.equals(_existingImSticker)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |im_sticker(com.example.hutaoappv1.im.data.local.ImStickerEntity).
              | Expected:
              |""".trimMargin() + _infoImSticker + """
              |
              | Found:
              |""".trimMargin() + _existingImSticker)
        }
        // im_sync_state is the last table checked, so a mismatch here is reported only after the
        // eight tables before it have passed.
        val _columnsImSyncState: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        // The column is named key and is both required and the sole primary-key column, so each
        // key string maps to at most one row.
        _columnsImSyncState.put("key", TableInfo.Column("key", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsImSyncState.put("value", TableInfo.Column("value", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsImSyncState.put("updateTime", TableInfo.Column("updateTime", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysImSyncState: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesImSyncState: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoImSyncState: TableInfo = TableInfo("im_sync_state", _columnsImSyncState, _foreignKeysImSyncState, _indicesImSyncState)
        val _existingImSyncState: TableInfo = read(connection, "im_sync_state")
        if (!_infoImSyncState.equals(_existingImSyncState)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |im_sync_state(com.example.hutaoappv1.im.data.local.ImSyncStateEntity).
              | Expected:
              |""".trimMargin() + _infoImSyncState + """
              |
              | Found:
              |""".trimMargin() + _existingImSyncState)
        }
        // Reached only when all nine tables matched. A null message goes with the success result.
        return RoomOpenDelegate.ValidationResult(true, null)
      }
    }
    // A new delegate object is built on each call. It holds no state of its own beyond the
    // constants passed to its constructor.
    return _openDelegate
  }

  /**
   * The tracker watches the nine entity tables named here. Both maps stay empty because the schema
   * declares no FTS shadow tables and no views.
   */
  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    // Table names are passed as varargs in the same order as createAllTables. Leaving a table out
    // of this list would stop changes to it from being reported to observers.
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "im_session", "im_message", "im_friend", "im_friend_apply", "im_group", "im_group_member", "im_file_cache", "im_sticker", "im_sync_state")
  }

  /**
   * Deletes all rows from the nine tables but keeps the tables and indices. room_master_table is
   * not listed, so the identity row survives a clear.
   */
  public override fun clearAllTables() {
    // The false flag matches the empty foreign-key sets that onValidateSchema expects, so no
    // foreign-key handling is requested while the tables are emptied.
    super.performClear(false, "im_session", "im_message", "im_friend", "im_friend_apply", "im_group", "im_group_member", "im_file_cache", "im_sticker", "im_sync_state")
  }

  /**
   * Maps each DAO interface to the converter classes its implementation reports it needs. Room
   * uses this map to check that those converters are available when the database is built.
   */
  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    // There are eight entries, one per DAO accessor. No entry exists for im_file_cache because
    // this class has no DAO for it.
    _typeConvertersMap.put(ImSessionDao::class, ImSessionDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(ImMessageDao::class, ImMessageDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(ImSyncStateDao::class, ImSyncStateDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(ImFriendApplyDao::class, ImFriendApplyDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(ImFriendDao::class, ImFriendDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(ImGroupDao::class, ImGroupDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(ImGroupMemberDao::class, ImGroupMemberDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(ImStickerDao::class, ImStickerDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  /**
   * Returns an empty set, so no AutoMigrationSpec classes are expected when the database is built.
   */
  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  /**
   * The list stays empty, so nothing from auto migration is added. Moving past version 1 depends
   * on whatever migrations are supplied to the database builder.
   */
  public override fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>): List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  /**
   * Returns the lazy value, which builds ImSessionDao_Impl on the first call and hands back that
   * same instance on every later call.
   */
  public override fun sessionDao(): ImSessionDao = _imSessionDao.value

  /**
   * Same lazy access as sessionDao(). Message queries therefore share one ImMessageDao_Impl per
   * database instance.
   */
  public override fun messageDao(): ImMessageDao = _imMessageDao.value

  public override fun syncStateDao(): ImSyncStateDao = _imSyncStateDao.value

  /**
   * Backs friend-request access. The DAO is created only when this accessor is first used.
   */
  public override fun friendApplyDao(): ImFriendApplyDao = _imFriendApplyDao.value

  public override fun friendDao(): ImFriendDao = _imFriendDao.value

  public override fun groupDao(): ImGroupDao = _imGroupDao.value

  /**
   * Returns the single ImGroupMemberDao_Impl held by _imGroupMemberDao. It is created on the first
   * call.
   */
  public override fun groupMemberDao(): ImGroupMemberDao = _imGroupMemberDao.value

  /**
   * The last of the eight accessors. Like the others, it returns the DAO held by its lazy field.
   */
  public override fun stickerDao(): ImStickerDao = _imStickerDao.value
}
