/*
 * Stores and reads friend-application rows in the im_friend_apply table through Room's connection
 * API. Writes go through one upsert adapter that pairs an INSERT with an UPDATE keyed on applyId.
 * Saving a batch therefore adds new rows or overwrites rows that have the same applyId. Reads map
 * each result row back into an ImFriendApplyEntity, looking up column indices by name once per
 * query before stepping. observeFriendApplies returns a Flow that re-runs its query whenever Room
 * reports that im_friend_apply changed, so upserts and clearAll made here reach observers.
 */
package com.example.hutaoappv1.im.data.local

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.EntityUpsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

/**
 * Needs the RoomDatabase that owns im_friend_apply, and every method runs its SQL on connections
 * taken from it.
 */
public class ImFriendApplyDao_Impl(
  __db: RoomDatabase,
) : ImFriendApplyDao {
  private val __db: RoomDatabase

  /**
   * Holds both halves of the upsert: the insert adapter is tried first, and the update adapter is
   * used for a row whose applyId already exists.
   */
  private val __upsertAdapterOfImFriendApplyEntity: EntityUpsertAdapter<ImFriendApplyEntity>
  init {
    this.__db = __db
    this.__upsertAdapterOfImFriendApplyEntity = EntityUpsertAdapter<ImFriendApplyEntity>(object : EntityInsertAdapter<ImFriendApplyEntity>() {
      protected override fun createQuery(): String =
          "INSERT INTO `im_friend_apply` (`applyId`,`fromUid`,`fromNickname`,`fromAvatar`,`toUid`,`applyMsg`,`source`,`status`,`createTime`) VALUES (?,?,?,?,?,?,?,?,?)"

      // Placeholder positions are 1-based and follow the column list in the INSERT text. status is
      // widened from Int to Long because integers are bound as Long.
      protected override fun bind(statement: SQLiteStatement, entity: ImFriendApplyEntity) {
        statement.bindLong(1, entity.applyId)
        statement.bindText(2, entity.fromUid)
        statement.bindText(3, entity.fromNickname)
        statement.bindText(4, entity.fromAvatar)
        statement.bindText(5, entity.toUid)
        statement.bindText(6, entity.applyMsg)
        statement.bindText(7, entity.source)
        statement.bindLong(8, entity.status.toLong())
        statement.bindLong(9, entity.createTime)
      }
    }, object : EntityDeleteOrUpdateAdapter<ImFriendApplyEntity>() {
      protected override fun createQuery(): String =
          "UPDATE `im_friend_apply` SET `applyId` = ?,`fromUid` = ?,`fromNickname` = ?,`fromAvatar` = ?,`toUid` = ?,`applyMsg` = ?,`source` = ?,`status` = ?,`createTime` = ? WHERE `applyId` = ?"

      // Positions 1 to 9 set every column, including applyId to its own value, and position 10
      // fills the WHERE clause. For applyId 7, the first and last placeholders both get 7.
      protected override fun bind(statement: SQLiteStatement, entity: ImFriendApplyEntity) {
        statement.bindLong(1, entity.applyId)
        statement.bindText(2, entity.fromUid)
        statement.bindText(3, entity.fromNickname)
        statement.bindText(4, entity.fromAvatar)
        statement.bindText(5, entity.toUid)
        statement.bindText(6, entity.applyMsg)
        statement.bindText(7, entity.source)
        statement.bindLong(8, entity.status.toLong())
        statement.bindLong(9, entity.createTime)
        statement.bindLong(10, entity.applyId)
      }
    })
  }

  /**
   * Runs on a writable connection inside a transaction, so a batch is applied as a whole and a
   * failure part way rolls back the rows written before it. An empty list writes nothing.
   */
  public override suspend fun upsertFriendApplies(items: List<ImFriendApplyEntity>): Unit {
    performSuspending(__db, false, true) { _connection ->
      __upsertAdapterOfImFriendApplyEntity.upsert(_connection, items)
    }
  }

  /**
   * Lists the newest application first by createTime descending, and rows with equal createTime
   * come in whatever order SQLite returns. The table array tells Room which table's changes
   * re-trigger the query.
   */
  public override fun observeFriendApplies(): Flow<List<ImFriendApplyEntity>> {
    val _sql: String = "SELECT * FROM im_friend_apply ORDER BY createTime DESC"
    return createFlow(__db, false, arrayOf("im_friend_apply")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Indices are resolved by name rather than assumed from SELECT *, so a missing column
        // throws before any row is read.
        val _columnIndexOfApplyId: Int = getColumnIndexOrThrow(_stmt, "applyId")
        val _columnIndexOfFromUid: Int = getColumnIndexOrThrow(_stmt, "fromUid")
        val _columnIndexOfFromNickname: Int = getColumnIndexOrThrow(_stmt, "fromNickname")
        val _columnIndexOfFromAvatar: Int = getColumnIndexOrThrow(_stmt, "fromAvatar")
        val _columnIndexOfToUid: Int = getColumnIndexOrThrow(_stmt, "toUid")
        val _columnIndexOfApplyMsg: Int = getColumnIndexOrThrow(_stmt, "applyMsg")
        val _columnIndexOfSource: Int = getColumnIndexOrThrow(_stmt, "source")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfCreateTime: Int = getColumnIndexOrThrow(_stmt, "createTime")
        val _result: MutableList<ImFriendApplyEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: ImFriendApplyEntity
          val _tmpApplyId: Long
          _tmpApplyId = _stmt.getLong(_columnIndexOfApplyId)
          val _tmpFromUid: String
          _tmpFromUid = _stmt.getText(_columnIndexOfFromUid)
          val _tmpFromNickname: String
          _tmpFromNickname = _stmt.getText(_columnIndexOfFromNickname)
          val _tmpFromAvatar: String
          _tmpFromAvatar = _stmt.getText(_columnIndexOfFromAvatar)
          val _tmpToUid: String
          _tmpToUid = _stmt.getText(_columnIndexOfToUid)
          val _tmpApplyMsg: String
          _tmpApplyMsg = _stmt.getText(_columnIndexOfApplyMsg)
          val _tmpSource: String
          _tmpSource = _stmt.getText(_columnIndexOfSource)
          val _tmpStatus: Int
          // status is read as Long and narrowed with toInt, mirroring how bind widened it.
          _tmpStatus = _stmt.getLong(_columnIndexOfStatus).toInt()
          val _tmpCreateTime: Long
          _tmpCreateTime = _stmt.getLong(_columnIndexOfCreateTime)
          _item = ImFriendApplyEntity(_tmpApplyId,_tmpFromUid,_tmpFromNickname,_tmpFromAvatar,_tmpToUid,_tmpApplyMsg,_tmpSource,_tmpStatus,_tmpCreateTime)
          _result.add(_item)
        }
        _result
      } finally {
        // Closing in finally releases the statement even when mapping a row throws.
        _stmt.close()
      }
    }
  }

  /**
   * Uses a read-only connection without a transaction. LIMIT 1 and a single step mean at most one
   * row is mapped, and applyId as primary key allows only one match anyway.
   */
  public override suspend fun getById(applyId: Long): ImFriendApplyEntity? {
    val _sql: String = "SELECT * FROM im_friend_apply WHERE applyId = ? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, applyId)
        val _columnIndexOfApplyId: Int = getColumnIndexOrThrow(_stmt, "applyId")
        val _columnIndexOfFromUid: Int = getColumnIndexOrThrow(_stmt, "fromUid")
        val _columnIndexOfFromNickname: Int = getColumnIndexOrThrow(_stmt, "fromNickname")
        val _columnIndexOfFromAvatar: Int = getColumnIndexOrThrow(_stmt, "fromAvatar")
        val _columnIndexOfToUid: Int = getColumnIndexOrThrow(_stmt, "toUid")
        val _columnIndexOfApplyMsg: Int = getColumnIndexOrThrow(_stmt, "applyMsg")
        val _columnIndexOfSource: Int = getColumnIndexOrThrow(_stmt, "source")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfCreateTime: Int = getColumnIndexOrThrow(_stmt, "createTime")
        val _result: ImFriendApplyEntity?
        if (_stmt.step()) {
          val _tmpApplyId: Long
          _tmpApplyId = _stmt.getLong(_columnIndexOfApplyId)
          val _tmpFromUid: String
          _tmpFromUid = _stmt.getText(_columnIndexOfFromUid)
          val _tmpFromNickname: String
          _tmpFromNickname = _stmt.getText(_columnIndexOfFromNickname)
          val _tmpFromAvatar: String
          _tmpFromAvatar = _stmt.getText(_columnIndexOfFromAvatar)
          val _tmpToUid: String
          _tmpToUid = _stmt.getText(_columnIndexOfToUid)
          val _tmpApplyMsg: String
          _tmpApplyMsg = _stmt.getText(_columnIndexOfApplyMsg)
          val _tmpSource: String
          _tmpSource = _stmt.getText(_columnIndexOfSource)
          val _tmpStatus: Int
          _tmpStatus = _stmt.getLong(_columnIndexOfStatus).toInt()
          val _tmpCreateTime: Long
          _tmpCreateTime = _stmt.getLong(_columnIndexOfCreateTime)
          _result = ImFriendApplyEntity(_tmpApplyId,_tmpFromUid,_tmpFromNickname,_tmpFromAvatar,_tmpToUid,_tmpApplyMsg,_tmpSource,_tmpStatus,_tmpCreateTime)
        } else {
          // An unknown applyId yields null rather than throwing.
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Removes every row with one statement inside a writable transaction. observers of
   * observeFriendApplies are then re-queried and receive an empty list.
   */
  public override suspend fun clearAll(): Unit {
    val _sql: String = "DELETE FROM im_friend_apply"
    performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * Returns an empty list because every column is a plain String, Long or Int and needs no type
     * converter.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
