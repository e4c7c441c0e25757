/*
 * Writes every column of an existing im_message row from an ImMessageEntity, and finds that row by
 * its localId. createQuery gives an UPDATE statement with 34 SET placeholders plus one more in the
 * WHERE clause. bind fills the SET values in column order and then binds localId a second time for
 * the WHERE. Room's EntityDeleteOrUpdateAdapter prepares the statement once and calls bind for
 * each entity. Null, boolean and Int handling is the same as in the insert adapter, but here a
 * localId of 0 is not turned into NULL.
 */
package com.example.hutaoappv1.im.data.local

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.sqlite.SQLiteStatement

public class ImMessageUpdateAdapter : EntityDeleteOrUpdateAdapter<ImMessageEntity>() {
  /**
   * OR ABORT makes a constraint violation cancel this statement and undo its changes, rather than
   * replacing rows the way the insert does. A localId with no matching row updates nothing and
   * raises no error.
   */
  protected override fun createQuery(): String =
      "UPDATE OR ABORT `im_message` SET `localId` = ?,`msgId` = ?,`clientMsgId` = ?,`sessionId` = ?,`senderUid` = ?,`senderNickname` = ?,`senderDisplayNickname` = ?,`senderShortName` = ?,`senderAvatar` = ?,`isOutgoing` = ?,`msgType` = ?,`content` = ?,`replyToMsgId` = ?,`replyToContent` = ?,`replyToSenderUid` = ?,`replyToSenderName` = ?,`replyToMsgType` = ?,`seq` = ?,`isAtAll` = ?,`atUids` = ?,`fileId` = ?,`fileUrl` = ?,`fileInfo` = ?,`coverFileId` = ?,`coverUrl` = ?,`status` = ?,`sendStatus` = ?,`recallUid` = ?,`recallTime` = ?,`localPath` = ?,`thumbnailLocalPath` = ?,`uploadProgress` = ?,`errorMessage` = ?,`createTime` = ? WHERE `localId` = ?"

  /**
   * Takes 35 parameters: 1 to 34 are the SET values in column order and 35 is the WHERE key, so
   * localId is bound twice.
   */
  protected override fun bind(statement: SQLiteStatement, entity: ImMessageEntity) {
    statement.bindLong(1, entity.localId)
    val _tmpMsgId: Long? = entity.msgId
    if (_tmpMsgId == null) {
      statement.bindNull(2)
    } else {
      statement.bindLong(2, _tmpMsgId)
    }
    statement.bindText(3, entity.clientMsgId)
    statement.bindText(4, entity.sessionId)
    statement.bindText(5, entity.senderUid)
    statement.bindText(6, entity.senderNickname)
    statement.bindText(7, entity.senderDisplayNickname)
    statement.bindText(8, entity.senderShortName)
    statement.bindText(9, entity.senderAvatar)
    // isOutgoing and later isAtAll are written as 1 or 0, so they read back the same way the
    // insert stored them.
    val _tmp: Int = if (entity.isOutgoing) 1 else 0
    statement.bindLong(10, _tmp.toLong())
    statement.bindText(11, entity.msgType)
    statement.bindText(12, entity.content)
    val _tmpReplyToMsgId: Long? = entity.replyToMsgId
    if (_tmpReplyToMsgId == null) {
      statement.bindNull(13)
    } else {
      statement.bindLong(13, _tmpReplyToMsgId)
    }
    val _tmpReplyToContent: String? = entity.replyToContent
    if (_tmpReplyToContent == null) {
      statement.bindNull(14)
    } else {
      statement.bindText(14, _tmpReplyToContent)
    }
    val _tmpReplyToSenderUid: String? = entity.replyToSenderUid
    if (_tmpReplyToSenderUid == null) {
      statement.bindNull(15)
    } else {
      statement.bindText(15, _tmpReplyToSenderUid)
    }
    val _tmpReplyToSenderName: String? = entity.replyToSenderName
    if (_tmpReplyToSenderName == null) {
      statement.bindNull(16)
    } else {
      statement.bindText(16, _tmpReplyToSenderName)
    }
    val _tmpReplyToMsgType: String? = entity.replyToMsgType
    if (_tmpReplyToMsgType == null) {
      statement.bindNull(17)
    } else {
      statement.bindText(17, _tmpReplyToMsgType)
    }
    val _tmpSeq: Long? = entity.seq
    if (_tmpSeq == null) {
      statement.bindNull(18)
    } else {
      statement.bindLong(18, _tmpSeq)
    }
    val _tmp_1: Int = if (entity.isAtAll) 1 else 0
    statement.bindLong(19, _tmp_1.toLong())
    val _tmpAtUids: String? = entity.atUids
    if (_tmpAtUids == null) {
      statement.bindNull(20)
    } else {
      statement.bindText(20, _tmpAtUids)
    }
    val _tmpFileId: String? = entity.fileId
    if (_tmpFileId == null) {
      statement.bindNull(21)
    } else {
      statement.bindText(21, _tmpFileId)
    }
    val _tmpFileUrl: String? = entity.fileUrl
    if (_tmpFileUrl == null) {
      statement.bindNull(22)
    } else {
      statement.bindText(22, _tmpFileUrl)
    }
    val _tmpFileInfo: String? = entity.fileInfo
    if (_tmpFileInfo == null) {
      statement.bindNull(23)
    } else {
      statement.bindText(23, _tmpFileInfo)
    }
    val _tmpCoverFileId: String? = entity.coverFileId
    if (_tmpCoverFileId == null) {
      statement.bindNull(24)
    } else {
      statement.bindText(24, _tmpCoverFileId)
    }
    val _tmpCoverUrl: String? = entity.coverUrl
    if (_tmpCoverUrl == null) {
      statement.bindNull(25)
    } else {
      statement.bindText(25, _tmpCoverUrl)
    }
    // Int columns are widened with toLong because the statement only binds 64-bit integers.
    statement.bindLong(26, entity.status.toLong())
    statement.bindLong(27, entity.sendStatus.toLong())
    val _tmpRecallUid: String? = entity.recallUid
    if (_tmpRecallUid == null) {
      statement.bindNull(28)
    } else {
      statement.bindText(28, _tmpRecallUid)
    }
    val _tmpRecallTime: Long? = entity.recallTime
    if (_tmpRecallTime == null) {
      statement.bindNull(29)
    } else {
      statement.bindLong(29, _tmpRecallTime)
    }
    val _tmpLocalPath: String? = entity.localPath
    if (_tmpLocalPath == null) {
      statement.bindNull(30)
    } else {
      statement.bindText(30, _tmpLocalPath)
    }
    val _tmpThumbnailLocalPath: String? = entity.thumbnailLocalPath
    if (_tmpThumbnailLocalPath == null) {
      statement.bindNull(31)
    } else {
      statement.bindText(31, _tmpThumbnailLocalPath)
    }
    statement.bindLong(32, entity.uploadProgress.toLong())
    val _tmpErrorMessage: String? = entity.errorMessage
    if (_tmpErrorMessage == null) {
      statement.bindNull(33)
    } else {
      statement.bindText(33, _tmpErrorMessage)
    }
    statement.bindLong(34, entity.createTime)
    // The WHERE key comes from the same entity.localId as SET column 1, so the key is rewritten to
    // its own value. For example, an entity with localId 7 updates only the row keyed 7.
    statement.bindLong(35, entity.localId)
  }
}
