package com.example.hutaoappv1.im.data.local

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.EntityUpsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import javax.`annotation`.processing.Generated
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

@Generated(value = ["androidx.room.RoomProcessor"])
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class ImGroupDao_Impl(
  __db: RoomDatabase,
) : ImGroupDao {
  private val __db: RoomDatabase

  private val __upsertAdapterOfImGroupEntity: EntityUpsertAdapter<ImGroupEntity>
  init {
    this.__db = __db
    this.__upsertAdapterOfImGroupEntity = EntityUpsertAdapter<ImGroupEntity>(object : EntityInsertAdapter<ImGroupEntity>() {
      protected override fun createQuery(): String = "INSERT INTO `im_group` (`groupId`,`ownerUid`,`groupName`,`groupAvatar`,`notice`,`joinType`,`invitePermission`,`memberCount`,`isGlobal`,`myRole`,`myGroupNickname`,`myNotifyLevel`,`status`,`createTime`,`updateTime`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: ImGroupEntity) {
        statement.bindText(1, entity.groupId)
        statement.bindText(2, entity.ownerUid)
        statement.bindText(3, entity.groupName)
        statement.bindText(4, entity.groupAvatar)
        statement.bindText(5, entity.notice)
        statement.bindLong(6, entity.joinType.toLong())
        statement.bindLong(7, entity.invitePermission.toLong())
        statement.bindLong(8, entity.memberCount.toLong())
        val _tmp: Int = if (entity.isGlobal) 1 else 0
        statement.bindLong(9, _tmp.toLong())
        statement.bindLong(10, entity.myRole.toLong())
        statement.bindText(11, entity.myGroupNickname)
        statement.bindLong(12, entity.myNotifyLevel.toLong())
        statement.bindLong(13, entity.status.toLong())
        statement.bindLong(14, entity.createTime)
        statement.bindLong(15, entity.updateTime)
      }
    }, object : EntityDeleteOrUpdateAdapter<ImGroupEntity>() {
      protected override fun createQuery(): String = "UPDATE `im_group` SET `groupId` = ?,`ownerUid` = ?,`groupName` = ?,`groupAvatar` = ?,`notice` = ?,`joinType` = ?,`invitePermission` = ?,`memberCount` = ?,`isGlobal` = ?,`myRole` = ?,`myGroupNickname` = ?,`myNotifyLevel` = ?,`status` = ?,`createTime` = ?,`updateTime` = ? WHERE `groupId` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: ImGroupEntity) {
        statement.bindText(1, entity.groupId)
        statement.bindText(2, entity.ownerUid)
        statement.bindText(3, entity.groupName)
        statement.bindText(4, entity.groupAvatar)
        statement.bindText(5, entity.notice)
        statement.bindLong(6, entity.joinType.toLong())
        statement.bindLong(7, entity.invitePermission.toLong())
        statement.bindLong(8, entity.memberCount.toLong())
        val _tmp: Int = if (entity.isGlobal) 1 else 0
        statement.bindLong(9, _tmp.toLong())
        statement.bindLong(10, entity.myRole.toLong())
        statement.bindText(11, entity.myGroupNickname)
        statement.bindLong(12, entity.myNotifyLevel.toLong())
        statement.bindLong(13, entity.status.toLong())
        statement.bindLong(14, entity.createTime)
        statement.bindLong(15, entity.updateTime)
        statement.bindText(16, entity.groupId)
      }
    })
  }

  public override suspend fun upsertGroup(item: ImGroupEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __upsertAdapterOfImGroupEntity.upsert(_connection, item)
  }

  public override fun observeGroup(groupId: String): Flow<ImGroupEntity?> {
    val _sql: String = "SELECT * FROM im_group WHERE groupId = ? LIMIT 1"
    return createFlow(__db, false, arrayOf("im_group")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, groupId)
        val _columnIndexOfGroupId: Int = getColumnIndexOrThrow(_stmt, "groupId")
        val _columnIndexOfOwnerUid: Int = getColumnIndexOrThrow(_stmt, "ownerUid")
        val _columnIndexOfGroupName: Int = getColumnIndexOrThrow(_stmt, "groupName")
        val _columnIndexOfGroupAvatar: Int = getColumnIndexOrThrow(_stmt, "groupAvatar")
        val _columnIndexOfNotice: Int = getColumnIndexOrThrow(_stmt, "notice")
        val _columnIndexOfJoinType: Int = getColumnIndexOrThrow(_stmt, "joinType")
        val _columnIndexOfInvitePermission: Int = getColumnIndexOrThrow(_stmt, "invitePermission")
        val _columnIndexOfMemberCount: Int = getColumnIndexOrThrow(_stmt, "memberCount")
        val _columnIndexOfIsGlobal: Int = getColumnIndexOrThrow(_stmt, "isGlobal")
        val _columnIndexOfMyRole: Int = getColumnIndexOrThrow(_stmt, "myRole")
        val _columnIndexOfMyGroupNickname: Int = getColumnIndexOrThrow(_stmt, "myGroupNickname")
        val _columnIndexOfMyNotifyLevel: Int = getColumnIndexOrThrow(_stmt, "myNotifyLevel")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfCreateTime: Int = getColumnIndexOrThrow(_stmt, "createTime")
        val _columnIndexOfUpdateTime: Int = getColumnIndexOrThrow(_stmt, "updateTime")
        val _result: ImGroupEntity?
        if (_stmt.step()) {
          val _tmpGroupId: String
          _tmpGroupId = _stmt.getText(_columnIndexOfGroupId)
          val _tmpOwnerUid: String
          _tmpOwnerUid = _stmt.getText(_columnIndexOfOwnerUid)
          val _tmpGroupName: String
          _tmpGroupName = _stmt.getText(_columnIndexOfGroupName)
          val _tmpGroupAvatar: String
          _tmpGroupAvatar = _stmt.getText(_columnIndexOfGroupAvatar)
          val _tmpNotice: String
          _tmpNotice = _stmt.getText(_columnIndexOfNotice)
          val _tmpJoinType: Int
          _tmpJoinType = _stmt.getLong(_columnIndexOfJoinType).toInt()
          val _tmpInvitePermission: Int
          _tmpInvitePermission = _stmt.getLong(_columnIndexOfInvitePermission).toInt()
          val _tmpMemberCount: Int
          _tmpMemberCount = _stmt.getLong(_columnIndexOfMemberCount).toInt()
          val _tmpIsGlobal: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsGlobal).toInt()
          _tmpIsGlobal = _tmp != 0
          val _tmpMyRole: Int
          _tmpMyRole = _stmt.getLong(_columnIndexOfMyRole).toInt()
          val _tmpMyGroupNickname: String
          _tmpMyGroupNickname = _stmt.getText(_columnIndexOfMyGroupNickname)
          val _tmpMyNotifyLevel: Int
          _tmpMyNotifyLevel = _stmt.getLong(_columnIndexOfMyNotifyLevel).toInt()
          val _tmpStatus: Int
          _tmpStatus = _stmt.getLong(_columnIndexOfStatus).toInt()
          val _tmpCreateTime: Long
          _tmpCreateTime = _stmt.getLong(_columnIndexOfCreateTime)
          val _tmpUpdateTime: Long
          _tmpUpdateTime = _stmt.getLong(_columnIndexOfUpdateTime)
          _result = ImGroupEntity(_tmpGroupId,_tmpOwnerUid,_tmpGroupName,_tmpGroupAvatar,_tmpNotice,_tmpJoinType,_tmpInvitePermission,_tmpMemberCount,_tmpIsGlobal,_tmpMyRole,_tmpMyGroupNickname,_tmpMyNotifyLevel,_tmpStatus,_tmpCreateTime,_tmpUpdateTime)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun getById(groupId: String): ImGroupEntity? {
    val _sql: String = "SELECT * FROM im_group WHERE groupId = ? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, groupId)
        val _columnIndexOfGroupId: Int = getColumnIndexOrThrow(_stmt, "groupId")
        val _columnIndexOfOwnerUid: Int = getColumnIndexOrThrow(_stmt, "ownerUid")
        val _columnIndexOfGroupName: Int = getColumnIndexOrThrow(_stmt, "groupName")
        val _columnIndexOfGroupAvatar: Int = getColumnIndexOrThrow(_stmt, "groupAvatar")
        val _columnIndexOfNotice: Int = getColumnIndexOrThrow(_stmt, "notice")
        val _columnIndexOfJoinType: Int = getColumnIndexOrThrow(_stmt, "joinType")
        val _columnIndexOfInvitePermission: Int = getColumnIndexOrThrow(_stmt, "invitePermission")
        val _columnIndexOfMemberCount: Int = getColumnIndexOrThrow(_stmt, "memberCount")
        val _columnIndexOfIsGlobal: Int = getColumnIndexOrThrow(_stmt, "isGlobal")
        val _columnIndexOfMyRole: Int = getColumnIndexOrThrow(_stmt, "myRole")
        val _columnIndexOfMyGroupNickname: Int = getColumnIndexOrThrow(_stmt, "myGroupNickname")
        val _columnIndexOfMyNotifyLevel: Int = getColumnIndexOrThrow(_stmt, "myNotifyLevel")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfCreateTime: Int = getColumnIndexOrThrow(_stmt, "createTime")
        val _columnIndexOfUpdateTime: Int = getColumnIndexOrThrow(_stmt, "updateTime")
        val _result: ImGroupEntity?
        if (_stmt.step()) {
          val _tmpGroupId: String
          _tmpGroupId = _stmt.getText(_columnIndexOfGroupId)
          val _tmpOwnerUid: String
          _tmpOwnerUid = _stmt.getText(_columnIndexOfOwnerUid)
          val _tmpGroupName: String
          _tmpGroupName = _stmt.getText(_columnIndexOfGroupName)
          val _tmpGroupAvatar: String
          _tmpGroupAvatar = _stmt.getText(_columnIndexOfGroupAvatar)
          val _tmpNotice: String
          _tmpNotice = _stmt.getText(_columnIndexOfNotice)
          val _tmpJoinType: Int
          _tmpJoinType = _stmt.getLong(_columnIndexOfJoinType).toInt()
          val _tmpInvitePermission: Int
          _tmpInvitePermission = _stmt.getLong(_columnIndexOfInvitePermission).toInt()
          val _tmpMemberCount: Int
          _tmpMemberCount = _stmt.getLong(_columnIndexOfMemberCount).toInt()
          val _tmpIsGlobal: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsGlobal).toInt()
          _tmpIsGlobal = _tmp != 0
          val _tmpMyRole: Int
          _tmpMyRole = _stmt.getLong(_columnIndexOfMyRole).toInt()
          val _tmpMyGroupNickname: String
          _tmpMyGroupNickname = _stmt.getText(_columnIndexOfMyGroupNickname)
          val _tmpMyNotifyLevel: Int
          _tmpMyNotifyLevel = _stmt.getLong(_columnIndexOfMyNotifyLevel).toInt()
          val _tmpStatus: Int
          _tmpStatus = _stmt.getLong(_columnIndexOfStatus).toInt()
          val _tmpCreateTime: Long
          _tmpCreateTime = _stmt.getLong(_columnIndexOfCreateTime)
          val _tmpUpdateTime: Long
          _tmpUpdateTime = _stmt.getLong(_columnIndexOfUpdateTime)
          _result = ImGroupEntity(_tmpGroupId,_tmpOwnerUid,_tmpGroupName,_tmpGroupAvatar,_tmpNotice,_tmpJoinType,_tmpInvitePermission,_tmpMemberCount,_tmpIsGlobal,_tmpMyRole,_tmpMyGroupNickname,_tmpMyNotifyLevel,_tmpStatus,_tmpCreateTime,_tmpUpdateTime)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
