package com.example.hutaoappv1.im.repository

import android.content.Context
import com.example.hutaoappv1.config.AppConfig
import com.example.hutaoappv1.data.model.UserSession
import com.example.hutaoappv1.im.data.local.ImDatabase
import com.example.hutaoappv1.im.data.local.ImFriendApplyEntity
import com.example.hutaoappv1.im.data.local.ImMessageEntity
import com.example.hutaoappv1.im.data.local.ImSessionEntity
import com.example.hutaoappv1.im.data.local.ImSyncKeys
import com.example.hutaoappv1.im.data.local.ImSyncStateEntity
import com.example.hutaoappv1.im.data.remote.ImApiService
import com.example.hutaoappv1.im.data.remote.ImBasicRequest
import com.example.hutaoappv1.im.data.remote.ImSyncRequest
import com.google.gson.FieldNamingPolicy
import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive

/**
 * The IM data of one account: its Room database and the IM API. IM is pull-based: the session list
 * is loaded once, then im_sync is asked for what is newer than the ids kept in im_sync_state.
 * Server rows come in snake_case (session_id, msg_id, ...) and are read onto the entities' fields.
 */
class ImRepository(
    private val context: Context,
    private val db: ImDatabase,
    private val api: ImApiService,
) {
    private val gson = GsonBuilder()
        .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
        .create()

    suspend fun initializeSessionsAndSync() {
        if (UserSession.isLoggedIn) {
            runCatching {
                val response = api.sessionList(
                    ImBasicRequest(UserSession.token, AppConfig.MERCHANT_ID, AppConfig.SITE_ID)
                )
                if (response.code == 0) storeSessions(response.data)
            }
        }
        syncOnce()
    }

    /** One pull; a failed pull is tried again by the next one, so nothing is thrown. */
    suspend fun syncOnce() {
        if (!UserSession.isLoggedIn) return
        runCatching {
            val response = api.sync(
                ImSyncRequest(
                    token = UserSession.token,
                    merchant_id = AppConfig.MERCHANT_ID,
                    site_id = AppConfig.SITE_ID,
                    client_max_msg_id = syncValue(ImSyncKeys.SERVER_MAX_MSG_ID),
                    client_global_max_msg_id = syncValue(ImSyncKeys.SERVER_GLOBAL_MAX_MSG_ID),
                    client_friend_apply_max_id = syncValue(ImSyncKeys.SERVER_FRIEND_APPLY_MAX_ID)
                )
            )
            val data = response.data
            if (response.code != 0 || data == null) return
            storeSessions(data)
            storeMessages(data)
            data.rows("friend_applies").map { fromServer(it, ImFriendApplyEntity(applyId = 0, fromUid = "", createTime = 0)) }
                .takeIf { it.isNotEmpty() }?.let { db.friendApplyDao().upsertFriendApplies(it) }
            val keys = listOf(
                ImSyncKeys.SERVER_MAX_MSG_ID,
                ImSyncKeys.SERVER_GLOBAL_MAX_MSG_ID,
                ImSyncKeys.SERVER_FRIEND_APPLY_MAX_ID
            ).filter { data.has(it) }
            db.syncStateDao().upsertStates(
                keys.map { ImSyncStateEntity(it, data.get(it).asString) } +
                    ImSyncStateEntity(ImSyncKeys.LAST_SYNC_TIME, System.currentTimeMillis().toString())
            )
        }
    }

    suspend fun updateDraftText(sessionId: String, text: String) {
        db.sessionDao().updateDraft(sessionId, text, System.currentTimeMillis())
    }

    private suspend fun syncValue(key: String): Long =
        db.syncStateDao().getState(key)?.value?.toLongOrNull() ?: 0L

    private suspend fun storeSessions(data: JsonObject?) {
        val dao = db.sessionDao()
        val sessions = data.rows("sessions").map { row ->
            // The draft is the device's own: a server row keeps it.
            val session = fromServer(row, ImSessionEntity(sessionId = "", displayName = ""))
            val local = dao.getSession(session.sessionId)
            session.copy(draftText = local?.draftText.orEmpty(), draftUpdateTime = local?.draftUpdateTime ?: 0)
        }
        if (sessions.isNotEmpty()) dao.upsertSessions(sessions)
    }

    private suspend fun storeMessages(data: JsonObject) {
        val dao = db.messageDao()
        val myUid = UserSession.userInfo.uid
        val messages = data.rows("messages").map { row ->
            val message = fromServer(
                row,
                ImMessageEntity(
                    clientMsgId = "", sessionId = "", senderUid = "", senderNickname = "",
                    senderDisplayNickname = "", senderShortName = "", isOutgoing = false, content = ""
                )
            )
            // A message this device sent keeps its local row (id and file paths).
            val local = message.clientMsgId.takeIf { it.isNotEmpty() }?.let { dao.getByClientMsgId(it) }
            message.copy(
                clientMsgId = message.clientMsgId.ifEmpty { "server_${message.msgId}" },
                isOutgoing = message.senderUid == myUid,
                localId = local?.localId ?: 0,
                localPath = local?.localPath,
                thumbnailLocalPath = local?.thumbnailLocalPath
            )
        }
        if (messages.isNotEmpty()) dao.insertMessages(messages)
    }

    private fun JsonObject?.rows(name: String): List<JsonObject> =
        this?.get(name)?.takeIf { it.isJsonArray }?.asJsonArray?.filter { it.isJsonObject }?.map { it.asJsonObject }
            .orEmpty()

    /** The template gives the fields the server leaves out; 0/1 flags become booleans. */
    private fun <T : Any> fromServer(row: JsonObject, template: T): T {
        val merged = gson.toJsonTree(template).asJsonObject
        for ((key, value) in row.entrySet()) {
            if (value.isJsonNull) continue
            val isFlag = merged.get(key)?.let { it.isJsonPrimitive && it.asJsonPrimitive.isBoolean } == true
            merged.add(key, if (isFlag && value.asJsonPrimitive.isNumber) JsonPrimitive(value.asInt != 0) else value)
        }
        return gson.fromJson(merged, template.javaClass)
    }
}
