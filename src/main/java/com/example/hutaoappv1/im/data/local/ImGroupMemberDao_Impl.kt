/*
 * Implements the group member DAO on Room's SQLite connection API. Writes go through one upsert
 * adapter built in init, which pairs an INSERT with an UPDATE keyed on groupId and uid. Reads and
 * deletes prepare their own statements and close them in finally. upsertMembers and clearByGroupId
 * run as suspending writes, while observeMembers returns a Flow that re-runs its query whenever
 * im_group_member changes. Booleans are stored as 0 or 1, so no type converters are needed.
 */
package com.example.hutaoappv1.im.data.local

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.EntityUpsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

@Suppress("ConvertSecondaryConstructorToPrimary", "LocalVariableName",
    "RedundantVisibilityModifier", "RedundantUnitReturnType", "RemoveRedundantQualifierName",
    "UNUSED_VARIABLE", "UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION")
public class ImGroupMemberDao_Impl(
    __db: RoomDatabase
) : ImGroupMemberDao {
    private val __db: RoomDatabase

    /**
     * Holds the insert and update statements used together for each upsert; it is built once in
     * init and reused by every upsertMembers call.
     */
    private val __upsertAdapterOfImGroupMemberEntity: EntityUpsertAdapter<ImGroupMemberEntity>

    init {
        this.__db = __db
        // For each entity the adapter first tries this INSERT. When the INSERT fails on the
        // (groupId, uid) primary key, the adapter falls back to the UPDATE below for that entity.
        this.__upsertAdapterOfImGroupMemberEntity = EntityUpsertAdapter<ImGroupMemberEntity>(object : EntityInsertAdapter<ImGroupMemberEntity>() {
          protected override fun createQuery(): String = "INSERT INTO `im_group_member` (`groupId`,`uid`,`nickname`,`avatar`,`groupNickname`,`displayNickname`,`role`,`isOnline`,`joinTime`) VALUES (?,?,?,?,?,?,?,?,?)"

          protected override fun bind(statement: SQLiteStatement, entity: ImGroupMemberEntity): Unit {
            statement.bindText(1, entity.groupId)
            statement.bindText(2, entity.uid)
            statement.bindText(3, entity.nickname)
            statement.bindText(4, entity.avatar)
            statement.bindText(5, entity.groupNickname)
            statement.bindText(6, entity.displayNickname)
            statement.bindLong(7, entity.role.toLong())
            // SQLite has no boolean type, so isOnline is written as 1 for true and 0 for false.
            val _tmp: Int = if (entity.isOnline) 1 else 0
            statement.bindLong(8, _tmp.toLong())
            statement.bindLong(9, entity.joinTime)
          }
        }
        , object : EntityDeleteOrUpdateAdapter<ImGroupMemberEntity>() {
          // Rewrites every column, including the key columns, on the row whose existing groupId
          // and uid match.
          protected override fun createQuery(): String = "UPDATE `im_group_member` SET `groupId` = ?,`uid` = ?,`nickname` = ?,`avatar` = ?,`groupNickname` = ?,`displayNickname` = ?,`role` = ?,`isOnline` = ?,`joinTime` = ? WHERE `groupId` = ? AND `uid` = ?"

          protected override fun bind(statement: SQLiteStatement, entity: ImGroupMemberEntity): Unit {
            statement.bindText(1, entity.groupId)
            statement.bindText(2, entity.uid)
            statement.bindText(3, entity.nickname)
            statement.bindText(4, entity.avatar)
            statement.bindText(5, entity.groupNickname)
            statement.bindText(6, entity.displayNickname)
            statement.bindLong(7, entity.role.toLong())
            val _tmp: Int = if (entity.isOnline) 1 else 0
            statement.bindLong(8, _tmp.toLong())
            statement.bindLong(9, entity.joinTime)
            // Positions 10 and 11 fill the WHERE clause with the same entity's key, so the key
            // columns are set to their own values and only the other seven fields change; a member
            // g1/u7 updates only row g1/u7.
            statement.bindText(10, entity.groupId)
            statement.bindText(11, entity.uid)
          }
        }
        )
    }

    /**
     * Runs the upsert on a writable connection inside a transaction, so a throwing statement rolls
     * back the whole list.
     */
    public override suspend fun upsertMembers(items: List<ImGroupMemberEntity>): Unit = performSuspending(__db, false, true, object : Function1<SQLiteConnection, Unit> {
      public override fun invoke(_connection: SQLiteConnection) {
        __upsertAdapterOfImGroupMemberEntity.upsert(_connection, items)
      }
    }
    )

    public override fun observeMembers(groupId: String): Flow<List<ImGroupMemberEntity>> {
                val _sql: String = "SELECT * FROM im_group_member WHERE groupId = ? ORDER BY role DESC, joinTime ASC"
                // Observing im_group_member makes the block run again after any write to that
                // table, including writes for other groups, so collectors can receive an unchanged
                // list.
                return createFlow(__db, false, arrayOf("im_group_member"), object : Function1<SQLiteConnection,
                        List<ImGroupMemberEntity>> {
          public override fun invoke(_connection: SQLiteConnection): List<ImGroupMemberEntity> {
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
              var _argIndex: Int = 1
              _stmt.bindText(_argIndex, groupId)
              // Columns are looked up by name once per run, and a missing column throws instead of
              // reading the wrong field.
              val _columnIndexOfGroupId: Int = getColumnIndexOrThrow(_stmt, "groupId")
              val _columnIndexOfUid: Int = getColumnIndexOrThrow(_stmt, "uid")
              val _columnIndexOfNickname: Int = getColumnIndexOrThrow(_stmt, "nickname")
              val _columnIndexOfAvatar: Int = getColumnIndexOrThrow(_stmt, "avatar")
              val _columnIndexOfGroupNickname: Int = getColumnIndexOrThrow(_stmt, "groupNickname")
              val _columnIndexOfDisplayNickname: Int = getColumnIndexOrThrow(_stmt, "displayNickname")
              val _columnIndexOfRole: Int = getColumnIndexOrThrow(_stmt, "role")
              val _columnIndexOfIsOnline: Int = getColumnIndexOrThrow(_stmt, "isOnline")
              val _columnIndexOfJoinTime: Int = getColumnIndexOrThrow(_stmt, "joinTime")
              val _result: MutableList<ImGroupMemberEntity> = mutableListOf<ImGroupMemberEntity>()
              // Rows arrive in role DESC, joinTime ASC order. For example, role 3 comes before
              // role 1, and two role-1 members who joined at 100 and 200 keep that order. No rows
              // gives an empty list.
              while (_stmt.step()) {
                val _item: ImGroupMemberEntity
                val _tmpGroupId: String
                _tmpGroupId = _stmt.getText(_columnIndexOfGroupId)
                val _tmpUid: String
                _tmpUid = _stmt.getText(_columnIndexOfUid)
                val _tmpNickname: String
                _tmpNickname = _stmt.getText(_columnIndexOfNickname)
                val _tmpAvatar: String
                _tmpAvatar = _stmt.getText(_columnIndexOfAvatar)
                val _tmpGroupNickname: String
                _tmpGroupNickname = _stmt.getText(_columnIndexOfGroupNickname)
                val _tmpDisplayNickname: String
                _tmpDisplayNickname = _stmt.getText(_columnIndexOfDisplayNickname)
                val _tmpRole: Int
                _tmpRole = _stmt.getLong(_columnIndexOfRole).toInt()
                val _tmpIsOnline: Boolean
                val _tmp: Int
                _tmp = _stmt.getLong(_columnIndexOfIsOnline).toInt()
                // Any nonzero stored value reads back as online, not just 1.
                _tmpIsOnline = _tmp != 0
                val _tmpJoinTime: Long
                _tmpJoinTime = _stmt.getLong(_columnIndexOfJoinTime)
                _item = ImGroupMemberEntity(_tmpGroupId,_tmpUid,_tmpNickname,_tmpAvatar,_tmpGroupNickname,_tmpDisplayNickname,_tmpRole,_tmpIsOnline,_tmpJoinTime)
                _result.add(_item)
              }
              return _result
            } finally {
              // Closes the statement even if binding, a column lookup or a read throws.
              _stmt.close()
            }
          }
        }
        )
    }

    /**
     * Deletes all member rows of one group in a write transaction. A groupId with no rows deletes
     * nothing and does not fail.
     */
    public override suspend fun clearByGroupId(groupId: String): Unit = performSuspending(__db, false, true, object : Function1<SQLiteConnection, Unit> {
      public override fun invoke(_connection: SQLiteConnection) {
        val _sql: String = "DELETE FROM im_group_member WHERE groupId = ?"
        val _stmt: SQLiteStatement = _connection.prepare(_sql)
        try {
          var _argIndex: Int = 1
          _stmt.bindText(_argIndex, groupId)
          _stmt.step()
        } finally {
          _stmt.close()
        }
      }
    }
    )

    public companion object {
        // Returns an empty list because every column maps to String, Int, Boolean or Long, which
        // are bound directly.
        public fun getRequiredConverters(): List<KClass<*>> = emptyList<KClass<*>>()
    }
}
