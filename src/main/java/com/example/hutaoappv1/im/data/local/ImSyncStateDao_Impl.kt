/*
 * Implements ImSyncStateDao over the im_sync_state key-value table. Both upserts share one
 * adapter: it inserts a (key, value, updateTime) row and, when that key already exists, runs the
 * UPDATE matched on key instead, inside a write transaction. getState runs a read-only lookup by
 * key and maps the one row it finds, or returns null.
 */
package com.example.hutaoappv1.im.data.local

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.EntityUpsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass

@Suppress("UNCHECKED_CAST", "LocalVariableName", "REDUNDANT_PROJECTION")
public class ImSyncStateDao_Impl(
  private val db: RoomDatabase,
) : ImSyncStateDao {
  /**
   * The insert is tried first, and a conflict on the primary key falls through to the UPDATE
   * below. Writing the same key twice therefore replaces value and updateTime instead of failing.
   */
  private val upsertAdapter: EntityUpsertAdapter<ImSyncStateEntity> =
      EntityUpsertAdapter<ImSyncStateEntity>(object : EntityInsertAdapter<ImSyncStateEntity>() {
    protected override fun createQuery(): String =
        "INSERT INTO `im_sync_state` (`key`,`value`,`updateTime`) VALUES (?,?,?)"

    protected override fun bind(statement: SQLiteStatement, entity: ImSyncStateEntity) {
      statement.bindText(1, entity.key)
      statement.bindText(2, entity.value)
      statement.bindLong(3, entity.updateTime)
    }
  }, object : EntityDeleteOrUpdateAdapter<ImSyncStateEntity>() {
    protected override fun createQuery(): String = "UPDATE `im_sync_state` SET `key` = ?,`value` = ?,`updateTime` = ? WHERE `key` = ?"

    protected override fun bind(statement: SQLiteStatement, entity: ImSyncStateEntity) {
      statement.bindText(1, entity.key)
      statement.bindText(2, entity.value)
      statement.bindLong(3, entity.updateTime)
      // Position 4 binds the key a second time for the WHERE clause. Since SET writes the same key
      // back, only value and updateTime really change.
      statement.bindText(4, entity.key)
    }
  })

  public override suspend fun upsertState(state: ImSyncStateEntity): Unit = performSuspending(db,
      false, true) { _connection ->
    upsertAdapter.upsert(_connection, state)
  }

  /**
   * All states are written in one transaction, so if one fails, none are kept.
   */
  public override suspend fun upsertStates(states: List<ImSyncStateEntity>): Unit =
      performSuspending(db, false, true) { _connection ->
    upsertAdapter.upsert(_connection, states)
  }

  public override suspend fun getState(key: String): ImSyncStateEntity? {
    val _sql: String = "SELECT * FROM im_sync_state WHERE key = ? LIMIT 1"
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // Only one parameter is bound, so _argIndex stays at 1.
        _stmt.bindText(_argIndex, key)
        val _columnIndexOfKey: Int = getColumnIndexOrThrow(_stmt, "key")
        val _columnIndexOfValue: Int = getColumnIndexOrThrow(_stmt, "value")
        val _columnIndexOfUpdateTime: Int = getColumnIndexOrThrow(_stmt, "updateTime")
        val _result: ImSyncStateEntity?
        if (_stmt.step()) {
          val _tmpKey: String
          _tmpKey = _stmt.getText(_columnIndexOfKey)
          val _tmpValue: String
          _tmpValue = _stmt.getText(_columnIndexOfValue)
          val _tmpUpdateTime: Long
          _tmpUpdateTime = _stmt.getLong(_columnIndexOfUpdateTime)
          _result = ImSyncStateEntity(_tmpKey,_tmpValue,_tmpUpdateTime)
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
   * No type converters are needed, since every column here is plain text or a long.
   */
  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
