/*
 * Stores and reads friend rows of the im_friend table for ImFriendDao through one RoomDatabase.
 * Both write paths share a single upsert adapter: it runs the INSERT first and, when the insert
 * hits a uniqueness conflict on uid, runs the UPDATE for that entity instead. Reads come in two
 * shapes: suspending one-shot calls, and Flows from createFlow that re-run their query whenever
 * im_friend changes, so every upsert or delete here pushes fresh results to current collectors.
 * Each read maps columns by name into ImFriendEntity and turns the stored integer isOnline back
 * into a Boolean; every statement is closed in a finally block.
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
import kotlinx.coroutines.flow.Flow
import kotlin.reflect.KClass

@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class ImFriendDao_Impl(
  __db: RoomDatabase,
) : ImFriendDao {
  /**
   * Shared by every query and write here; createFlow also uses it to learn when im_friend changes.
   */
  private val __db: RoomDatabase

  /**
   * Holds the paired INSERT and UPDATE statements, so upsertFriends and upsertFriend bind columns
   * the same way.
   */
  private val __upsertAdapterOfImFriendEntity: EntityUpsertAdapter<ImFriendEntity>
  init {
    this.__db = __db
    // The upsert tries the insert adapter first and uses the update adapter only when that insert
    // fails on a unique constraint, so an existing uid keeps its row and gets every column
    // overwritten.
    this.__upsertAdapterOfImFriendEntity = EntityUpsertAdapter<ImFriendEntity>(object :
        EntityInsertAdapter<ImFriendEntity>() {
      // This INSERT has no OR REPLACE clause, so an existing uid raises a conflict, and that
      // conflict is what sends the upsert down the update path.
      protected override fun createQuery(): String =
          "INSERT INTO `im_friend` (`uid`,`nickname`,`avatar`,`remarkName`,`source`,`status`,`isOnline`,`createTime`,`updateTime`) VALUES (?,?,?,?,?,?,?,?,?)"

      // Placeholder indexes follow the column list in the INSERT above, 1 for uid through 9 for
      // updateTime; reordering either one means changing the other.
      protected override fun bind(statement: SQLiteStatement, entity: ImFriendEntity) {
        statement.bindText(1, entity.uid)
        statement.bindText(2, entity.nickname)
        statement.bindText(3, entity.avatar)
        statement.bindText(4, entity.remarkName)
        statement.bindText(5, entity.source)
        statement.bindLong(6, entity.status.toLong())
        // SQLite has no Boolean type, so true is stored as 1 and false as 0; the read paths below
        // turn it back with != 0.
        val _tmp: Int = if (entity.isOnline) 1 else 0
        statement.bindLong(7, _tmp.toLong())
        statement.bindLong(8, entity.createTime)
        statement.bindLong(9, entity.updateTime)
      }
    }, object : EntityDeleteOrUpdateAdapter<ImFriendEntity>() {
      // The tenth placeholder is the WHERE key; the row's own uid is bound both there and to the
      // first column, so the key never changes.
      protected override fun createQuery(): String =
          "UPDATE `im_friend` SET `uid` = ?,`nickname` = ?,`avatar` = ?,`remarkName` = ?,`source` = ?,`status` = ?,`isOnline` = ?,`createTime` = ?,`updateTime` = ? WHERE `uid` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: ImFriendEntity) {
        statement.bindText(1, entity.uid)
        statement.bindText(2, entity.nickname)
        statement.bindText(3, entity.avatar)
        statement.bindText(4, entity.remarkName)
        statement.bindText(5, entity.source)
        statement.bindLong(6, entity.status.toLong())
        val _tmp: Int = if (entity.isOnline) 1 else 0
        statement.bindLong(7, _tmp.toLong())
        statement.bindLong(8, entity.createTime)
        statement.bindLong(9, entity.updateTime)
        statement.bindText(10, entity.uid)
      }
    })
  }

  /**
   * The whole list is written in one write transaction, so an exception part way through rolls
   * back earlier rows too; an empty list writes nothing.
   */
  public override suspend fun upsertFriends(items: List<ImFriendEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __upsertAdapterOfImFriendEntity.upsert(_connection, items)
  }

  /**
   * Same write path as upsertFriends with a single entity, in its own transaction.
   */
  public override suspend fun upsertFriend(item: ImFriendEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __upsertAdapterOfImFriendEntity.upsert(_connection, item)
  }

  /**
   * Emits a new full list after any write to im_friend, including writes that leave the sorted
   * result unchanged.
   */
  public override fun observeFriends(): Flow<List<ImFriendEntity>> {
    // Every row is listed, blocked friends included, by remark name, then nickname, then uid,
    // ignoring case, as the interface's query says.
    val _sql: String = "SELECT * FROM im_friend ORDER BY remarkName COLLATE NOCASE, nickname COLLATE NOCASE, uid COLLATE NOCASE"
    // The flow re-runs this query whenever the im_friend table changes.
    return createFlow(__db, false, arrayOf("im_friend")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Indexes are looked up by name once per query run rather than per row, and a missing
        // column throws before any row is read.
        val _columnIndexOfUid: Int = getColumnIndexOrThrow(_stmt, "uid")
        val _columnIndexOfNickname: Int = getColumnIndexOrThrow(_stmt, "nickname")
        val _columnIndexOfAvatar: Int = getColumnIndexOrThrow(_stmt, "avatar")
        val _columnIndexOfRemarkName: Int = getColumnIndexOrThrow(_stmt, "remarkName")
        val _columnIndexOfSource: Int = getColumnIndexOrThrow(_stmt, "source")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfIsOnline: Int = getColumnIndexOrThrow(_stmt, "isOnline")
        val _columnIndexOfCreateTime: Int = getColumnIndexOrThrow(_stmt, "createTime")
        val _columnIndexOfUpdateTime: Int = getColumnIndexOrThrow(_stmt, "updateTime")
        // An empty table yields an empty list, never null.
        val _result: MutableList<ImFriendEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: ImFriendEntity
          val _tmpUid: String
          _tmpUid = _stmt.getText(_columnIndexOfUid)
          val _tmpNickname: String
          _tmpNickname = _stmt.getText(_columnIndexOfNickname)
          val _tmpAvatar: String
          _tmpAvatar = _stmt.getText(_columnIndexOfAvatar)
          val _tmpRemarkName: String
          _tmpRemarkName = _stmt.getText(_columnIndexOfRemarkName)
          val _tmpSource: String
          _tmpSource = _stmt.getText(_columnIndexOfSource)
          val _tmpStatus: Int
          // Status is stored as an INTEGER column, read as Long and narrowed to Int.
          _tmpStatus = _stmt.getLong(_columnIndexOfStatus).toInt()
          val _tmpIsOnline: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsOnline).toInt()
          // Any nonzero stored value reads as online, for example 2 gives true and 0 gives false.
          _tmpIsOnline = _tmp != 0
          val _tmpCreateTime: Long
          _tmpCreateTime = _stmt.getLong(_columnIndexOfCreateTime)
          val _tmpUpdateTime: Long
          _tmpUpdateTime = _stmt.getLong(_columnIndexOfUpdateTime)
          _item = ImFriendEntity(_tmpUid,_tmpNickname,_tmpAvatar,_tmpRemarkName,_tmpSource,_tmpStatus,_tmpIsOnline,_tmpCreateTime,_tmpUpdateTime)
          _result.add(_item)
        }
        // The list is the lambda's result, and that is what the flow emits.
        _result
      } finally {
        // Closing in finally frees the statement even when a column lookup or a read throws.
        _stmt.close()
      }
    }
  }

  /**
   * Emits null while no row has this uid; the query re-runs after any change to im_friend, even
   * changes to other uids, so collectors can see the same value more than once.
   */
  public override fun observeByUid(uid: String): Flow<ImFriendEntity?> {
    // uid is the primary key, so at most one row can match; LIMIT 1 only caps the read.
    val _sql: String = "SELECT * FROM im_friend WHERE uid = ? LIMIT 1"
    return createFlow(__db, false, arrayOf("im_friend")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The single placeholder is index 1, bound before stepping so the WHERE clause sees the
        // uid.
        _stmt.bindText(_argIndex, uid)
        val _columnIndexOfUid: Int = getColumnIndexOrThrow(_stmt, "uid")
        val _columnIndexOfNickname: Int = getColumnIndexOrThrow(_stmt, "nickname")
        val _columnIndexOfAvatar: Int = getColumnIndexOrThrow(_stmt, "avatar")
        val _columnIndexOfRemarkName: Int = getColumnIndexOrThrow(_stmt, "remarkName")
        val _columnIndexOfSource: Int = getColumnIndexOrThrow(_stmt, "source")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfIsOnline: Int = getColumnIndexOrThrow(_stmt, "isOnline")
        val _columnIndexOfCreateTime: Int = getColumnIndexOrThrow(_stmt, "createTime")
        val _columnIndexOfUpdateTime: Int = getColumnIndexOrThrow(_stmt, "updateTime")
        val _result: ImFriendEntity?
        if (_stmt.step()) {
          val _tmpUid: String
          _tmpUid = _stmt.getText(_columnIndexOfUid)
          val _tmpNickname: String
          _tmpNickname = _stmt.getText(_columnIndexOfNickname)
          val _tmpAvatar: String
          _tmpAvatar = _stmt.getText(_columnIndexOfAvatar)
          val _tmpRemarkName: String
          _tmpRemarkName = _stmt.getText(_columnIndexOfRemarkName)
          val _tmpSource: String
          _tmpSource = _stmt.getText(_columnIndexOfSource)
          val _tmpStatus: Int
          _tmpStatus = _stmt.getLong(_columnIndexOfStatus).toInt()
          val _tmpIsOnline: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsOnline).toInt()
          _tmpIsOnline = _tmp != 0
          val _tmpCreateTime: Long
          _tmpCreateTime = _stmt.getLong(_columnIndexOfCreateTime)
          val _tmpUpdateTime: Long
          _tmpUpdateTime = _stmt.getLong(_columnIndexOfUpdateTime)
          _result = ImFriendEntity(_tmpUid,_tmpNickname,_tmpAvatar,_tmpRemarkName,_tmpSource,_tmpStatus,_tmpIsOnline,_tmpCreateTime,_tmpUpdateTime)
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
   * One-shot read: the call is marked read-only with no transaction and returns the row as it is
   * now, or null when the uid is absent.
   */
  public override suspend fun getByUid(uid: String): ImFriendEntity? {
    val _sql: String = "SELECT * FROM im_friend WHERE uid = ? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, uid)
        val _columnIndexOfUid: Int = getColumnIndexOrThrow(_stmt, "uid")
        val _columnIndexOfNickname: Int = getColumnIndexOrThrow(_stmt, "nickname")
        val _columnIndexOfAvatar: Int = getColumnIndexOrThrow(_stmt, "avatar")
        val _columnIndexOfRemarkName: Int = getColumnIndexOrThrow(_stmt, "remarkName")
        val _columnIndexOfSource: Int = getColumnIndexOrThrow(_stmt, "source")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfIsOnline: Int = getColumnIndexOrThrow(_stmt, "isOnline")
        val _columnIndexOfCreateTime: Int = getColumnIndexOrThrow(_stmt, "createTime")
        val _columnIndexOfUpdateTime: Int = getColumnIndexOrThrow(_stmt, "updateTime")
        val _result: ImFriendEntity?
        if (_stmt.step()) {
          val _tmpUid: String
          _tmpUid = _stmt.getText(_columnIndexOfUid)
          val _tmpNickname: String
          _tmpNickname = _stmt.getText(_columnIndexOfNickname)
          val _tmpAvatar: String
          _tmpAvatar = _stmt.getText(_columnIndexOfAvatar)
          val _tmpRemarkName: String
          _tmpRemarkName = _stmt.getText(_columnIndexOfRemarkName)
          val _tmpSource: String
          _tmpSource = _stmt.getText(_columnIndexOfSource)
          val _tmpStatus: Int
          _tmpStatus = _stmt.getLong(_columnIndexOfStatus).toInt()
          val _tmpIsOnline: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsOnline).toInt()
          _tmpIsOnline = _tmp != 0
          val _tmpCreateTime: Long
          _tmpCreateTime = _stmt.getLong(_columnIndexOfCreateTime)
          val _tmpUpdateTime: Long
          _tmpUpdateTime = _stmt.getLong(_columnIndexOfUpdateTime)
          _result = ImFriendEntity(_tmpUid,_tmpNickname,_tmpAvatar,_tmpRemarkName,_tmpSource,_tmpStatus,_tmpIsOnline,_tmpCreateTime,_tmpUpdateTime)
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
   * Removes every friend row in one write transaction; open observeFriends flows then emit an
   * empty list, and observeByUid flows emit null.
   */
  public override suspend fun clearAll() {
    val _sql: String = "DELETE FROM im_friend"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // A single step runs the DELETE; it returns no rows, so the step result is not checked.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * A uid with no row deletes nothing and raises no error.
   */
  public override suspend fun deleteByUid(uid: String) {
    val _sql: String = "DELETE FROM im_friend WHERE uid = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, uid)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Every column maps straight to TEXT or INTEGER, so no type converter classes are required.
   */
  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
