/*
 * Implements ImStickerDao on a RoomDatabase by running fixed SQL against the im_sticker table.
 * Writes run through performSuspending in a write transaction. Upserts share one adapter pair, and
 * the two deletes each run a single statement step. Reads prepare a statement, look up column
 * indexes by name, map each row into ImStickerEntity and close the statement in finally.
 * observeStickers wraps the list query in a Flow that re-runs when im_sticker is invalidated, so
 * writes to that table make it emit a fresh list.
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

@Suppress("UNCHECKED_CAST", "LocalVariableName", "REDUNDANT_PROJECTION")
public class ImStickerDao_Impl(
  private val db: RoomDatabase,
) : ImStickerDao {
  /**
   * Upsert works in two steps: the insert adapter runs first, and if the insert hits a primary-key
   * conflict on fileId, the update adapter rewrites that row instead. This keeps a single row per
   * fileId.
   */
  private val upsertAdapter: EntityUpsertAdapter<ImStickerEntity> = EntityUpsertAdapter<ImStickerEntity>(object : EntityInsertAdapter<ImStickerEntity>() {
    protected override fun createQuery(): String =
        "INSERT INTO `im_sticker` (`fileId`,`fileUrl`,`localPath`,`sortOrder`,`createTime`) VALUES (?,?,?,?,?)"

    // Bind positions 1–5 follow the column list in createQuery, so the query and these calls must
    // change together.
    protected override fun bind(statement: SQLiteStatement, entity: ImStickerEntity) {
      statement.bindText(1, entity.fileId)
      statement.bindText(2, entity.fileUrl)
      statement.bindText(3, entity.localPath)
      statement.bindLong(4, entity.sortOrder.toLong())
      statement.bindLong(5, entity.createTime)
    }
  }, object : EntityDeleteOrUpdateAdapter<ImStickerEntity>() {
    // The WHERE key is bound again at position 6. SET also writes fileId, but with the same value
    // it is matched on, so the primary key never changes here.
    protected override fun createQuery(): String = "UPDATE `im_sticker` SET `fileId` = ?,`fileUrl` = ?,`localPath` = ?,`sortOrder` = ?,`createTime` = ? WHERE `fileId` = ?"

    protected override fun bind(statement: SQLiteStatement, entity: ImStickerEntity) {
      statement.bindText(1, entity.fileId)
      statement.bindText(2, entity.fileUrl)
      statement.bindText(3, entity.localPath)
      statement.bindLong(4, entity.sortOrder.toLong())
      statement.bindLong(5, entity.createTime)
      statement.bindText(6, entity.fileId)
    }
  })

  /**
   * The flags mean a write (not read-only) run inside a transaction.
   */
  public override suspend fun upsertSticker(item: ImStickerEntity): Unit = performSuspending(db, false, true) { _connection ->
    upsertAdapter.upsert(_connection, item)
  }

  /**
   * The whole list is written in one transaction, so an exception on any item rolls back the items
   * before it too. An empty list writes nothing.
   */
  public override suspend fun upsertStickers(items: List<ImStickerEntity>): Unit = performSuspending(db, false, true) { _connection ->
    upsertAdapter.upsert(_connection, items)
  }

  public override fun observeStickers(): Flow<List<ImStickerEntity>> {
    // Stickers sort by sortOrder first, and ties put the newest createTime first. For example,
    // rows (sort 0, time 100), (sort 1, time 50) and (sort 0, time 200) come back as time 200,
    // time 100, then the sort-1 row.
    val _sql: String = "SELECT * FROM im_sticker ORDER BY sortOrder ASC, createTime DESC"
    // The false flag runs each query outside a transaction. The table list tells Room which
    // invalidations re-trigger this block.
    return createFlow(db, false, arrayOf("im_sticker")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Columns are looked up by name, because SELECT * gives no fixed order. A missing column
        // throws instead of reading the wrong field.
        val _columnIndexOfFileId: Int = getColumnIndexOrThrow(_stmt, "fileId")
        val _columnIndexOfFileUrl: Int = getColumnIndexOrThrow(_stmt, "fileUrl")
        val _columnIndexOfLocalPath: Int = getColumnIndexOrThrow(_stmt, "localPath")
        val _columnIndexOfSortOrder: Int = getColumnIndexOrThrow(_stmt, "sortOrder")
        val _columnIndexOfCreateTime: Int = getColumnIndexOrThrow(_stmt, "createTime")
        val _result: MutableList<ImStickerEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: ImStickerEntity
          val _tmpFileId: String
          _tmpFileId = _stmt.getText(_columnIndexOfFileId)
          val _tmpFileUrl: String
          _tmpFileUrl = _stmt.getText(_columnIndexOfFileUrl)
          val _tmpLocalPath: String
          _tmpLocalPath = _stmt.getText(_columnIndexOfLocalPath)
          val _tmpSortOrder: Int
          // sortOrder is stored as a 64-bit integer but read back with toInt. Values written from
          // the Int field round-trip unchanged.
          _tmpSortOrder = _stmt.getLong(_columnIndexOfSortOrder).toInt()
          val _tmpCreateTime: Long
          _tmpCreateTime = _stmt.getLong(_columnIndexOfCreateTime)
          _item = ImStickerEntity(_tmpFileId,_tmpFileUrl,_tmpLocalPath,_tmpSortOrder,_tmpCreateTime)
          _result.add(_item)
        }
        _result
      } finally {
        // The statement is closed in finally, so a mapping exception cannot leak it.
        _stmt.close()
      }
    }
  }

  /**
   * This is a one-shot read of the same ordered list that observeStickers streams.
   */
  public override suspend fun getOrderedStickers(): List<ImStickerEntity> {
    val _sql: String = "SELECT * FROM im_sticker ORDER BY sortOrder ASC, createTime DESC"
    // The read-only flag without a transaction lets this run on a reader connection.
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfFileId: Int = getColumnIndexOrThrow(_stmt, "fileId")
        val _columnIndexOfFileUrl: Int = getColumnIndexOrThrow(_stmt, "fileUrl")
        val _columnIndexOfLocalPath: Int = getColumnIndexOrThrow(_stmt, "localPath")
        val _columnIndexOfSortOrder: Int = getColumnIndexOrThrow(_stmt, "sortOrder")
        val _columnIndexOfCreateTime: Int = getColumnIndexOrThrow(_stmt, "createTime")
        val _result: MutableList<ImStickerEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: ImStickerEntity
          val _tmpFileId: String
          _tmpFileId = _stmt.getText(_columnIndexOfFileId)
          val _tmpFileUrl: String
          _tmpFileUrl = _stmt.getText(_columnIndexOfFileUrl)
          val _tmpLocalPath: String
          _tmpLocalPath = _stmt.getText(_columnIndexOfLocalPath)
          val _tmpSortOrder: Int
          _tmpSortOrder = _stmt.getLong(_columnIndexOfSortOrder).toInt()
          val _tmpCreateTime: Long
          _tmpCreateTime = _stmt.getLong(_columnIndexOfCreateTime)
          _item = ImStickerEntity(_tmpFileId,_tmpFileUrl,_tmpLocalPath,_tmpSortOrder,_tmpCreateTime)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * fileId is the primary key, so LIMIT 1 matches what the table already guarantees.
   */
  public override suspend fun getById(fileId: String): ImStickerEntity? {
    val _sql: String = "SELECT * FROM im_sticker WHERE fileId = ? LIMIT 1"
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, fileId)
        val _columnIndexOfFileId: Int = getColumnIndexOrThrow(_stmt, "fileId")
        val _columnIndexOfFileUrl: Int = getColumnIndexOrThrow(_stmt, "fileUrl")
        val _columnIndexOfLocalPath: Int = getColumnIndexOrThrow(_stmt, "localPath")
        val _columnIndexOfSortOrder: Int = getColumnIndexOrThrow(_stmt, "sortOrder")
        val _columnIndexOfCreateTime: Int = getColumnIndexOrThrow(_stmt, "createTime")
        val _result: ImStickerEntity?
        if (_stmt.step()) {
          val _tmpFileId: String
          _tmpFileId = _stmt.getText(_columnIndexOfFileId)
          val _tmpFileUrl: String
          _tmpFileUrl = _stmt.getText(_columnIndexOfFileUrl)
          val _tmpLocalPath: String
          _tmpLocalPath = _stmt.getText(_columnIndexOfLocalPath)
          val _tmpSortOrder: Int
          _tmpSortOrder = _stmt.getLong(_columnIndexOfSortOrder).toInt()
          val _tmpCreateTime: Long
          _tmpCreateTime = _stmt.getLong(_columnIndexOfCreateTime)
          _result = ImStickerEntity(_tmpFileId,_tmpFileUrl,_tmpLocalPath,_tmpSortOrder,_tmpCreateTime)
        } else {
          // An unknown fileId gives null, not an exception.
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun clearAll(): Unit {
    val _sql: String = "DELETE FROM im_sticker"
    return performSuspending(db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // A single step runs the DELETE, since it returns no rows to iterate.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Deleting a fileId that has no row changes nothing and raises no error.
   */
  public override suspend fun deleteById(fileId: String): Unit {
    val _sql: String = "DELETE FROM im_sticker WHERE fileId = ?"
    return performSuspending(db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, fileId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * The empty list shows that these queries need no type converters.
   */
  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
