/*
 * Keeps one account's IM data in Room and talks to the IM API. Session, friend, group and sticker
 * calls change local rows only after the server accepts them, and the UI observes the DAOs' flows.
 * New data arrives by pulls: syncOnce sends the stored max ids to im_sync, stores what comes back,
 * then saves the new ids. A send writes a local row in sending state, uploads files for media,
 * calls im_send and rewrites that row as sent or failed. Server JSON is merged onto entity
 * templates by fromServer.
 */
package com.example.hutaoappv1.im.repository

import android.content.Context
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import com.example.hutaoappv1.config.AppConfig
import com.example.hutaoappv1.data.model.UserSession
import com.example.hutaoappv1.im.data.local.ImDatabase
import com.example.hutaoappv1.im.data.local.ImFriendApplyEntity
import com.example.hutaoappv1.im.data.local.ImMessageEntity
import com.example.hutaoappv1.im.data.local.ImSendStatus
import com.example.hutaoappv1.im.data.local.ImSessionEntity
import com.example.hutaoappv1.im.data.local.ImStickerEntity
import com.example.hutaoappv1.im.data.local.ImSyncKeys
import com.example.hutaoappv1.im.data.local.ImSyncStateEntity
import com.example.hutaoappv1.im.data.remote.ImApiService
import com.example.hutaoappv1.im.data.remote.ImBasicRequest
import com.example.hutaoappv1.im.data.remote.ImCreateMergeRequest
import com.example.hutaoappv1.im.data.remote.ImFileMultipartCompleteRequest
import com.example.hutaoappv1.im.data.remote.ImFileUploadAuthRequest
import com.example.hutaoappv1.im.data.remote.ImFileUploadConfirmRequest
import com.example.hutaoappv1.im.data.remote.ImHistoryRequest
import com.example.hutaoappv1.im.data.remote.ImMergeDetailRequest
import com.example.hutaoappv1.im.data.remote.ImMultipartPartRequest
import com.example.hutaoappv1.im.data.remote.ImReadRequest
import com.example.hutaoappv1.im.data.remote.ImRecallRequest
import com.example.hutaoappv1.im.data.remote.ImResponse
import com.example.hutaoappv1.im.data.remote.ImSendRequest
import com.example.hutaoappv1.im.data.remote.ImSessionNotifyRequest
import com.example.hutaoappv1.im.data.remote.ImSessionRequest
import com.example.hutaoappv1.im.data.remote.ImSessionTopRequest
import com.example.hutaoappv1.im.data.remote.ImStickerFileRequest
import com.example.hutaoappv1.im.data.remote.ImSyncRequest
import com.example.hutaoappv1.im.data.local.ImFriendEntity
import com.example.hutaoappv1.im.data.remote.ImFriendApplyHandleRequest
import com.example.hutaoappv1.im.data.remote.ImFriendApplyRequest
import com.example.hutaoappv1.im.data.remote.ImFriendBlockRequest
import com.example.hutaoappv1.im.data.remote.ImFriendRemarkRequest
import com.example.hutaoappv1.im.data.remote.ImFriendUidRequest
import com.example.hutaoappv1.im.data.remote.ImPagedRequest
import com.example.hutaoappv1.im.data.remote.ImUserProfileRequest
import com.example.hutaoappv1.im.data.remote.ImUserSearchRequest
import com.example.hutaoappv1.im.data.remote.ImGroupCreateRequest
import com.example.hutaoappv1.im.data.remote.ImGroupInviteRequest
import com.example.hutaoappv1.im.data.remote.ImGroupMemberActionRequest
import com.example.hutaoappv1.im.data.remote.ImGroupMembersRequest
import com.example.hutaoappv1.im.data.remote.ImGroupNicknameRequest
import com.example.hutaoappv1.im.data.remote.ImGroupRequest
import com.example.hutaoappv1.im.data.remote.ImGroupSettingRequest
import com.example.hutaoappv1.im.data.remote.ImGroupTransferRequest
import com.example.hutaoappv1.im.data.remote.ImGroupUpdateRequest
import com.example.hutaoappv1.im.data.remote.ImGroupApplyHandleRequest
import com.example.hutaoappv1.im.data.remote.ImGroupApplyListRequest
import com.example.hutaoappv1.im.data.remote.ImGroupInviteHandleRequest
import com.example.hutaoappv1.im.data.remote.ImGroupJoinRequest
import com.example.hutaoappv1.im.data.remote.ImGroupPreviewRequest
import com.example.hutaoappv1.im.data.remote.ImGroupQrcodeCreateRequest
import com.example.hutaoappv1.im.data.remote.ImGroupQrcodeRevokeRequest
import com.example.hutaoappv1.im.data.local.ImGroupEntity
import com.example.hutaoappv1.im.data.local.ImGroupMemberEntity
import com.example.hutaoappv1.security.SecurityManager
import com.google.gson.FieldNamingPolicy
import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive
import java.io.IOException
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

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
    /**
     * Snake-case naming maps fields such as sessionId to session_id both when a template becomes
     * JSON and when merged JSON is read back, which is how fromServer matches server keys.
     */
    private val gson = GsonBuilder()
        .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
        .create()

    /**
     * The steps run in a fixed order: the full session list first, then one pull, then stale sends
     * are failed.
     */
    suspend fun initializeSessionsAndSync() {
        val start = System.currentTimeMillis()
        if (UserSession.isLoggedIn) {
            // A failed or non-zero session-list answer is ignored, and the pull below still runs.
            runCatching {
                val response = api.sessionList(
                    ImBasicRequest(UserSession.token, AppConfig.MERCHANT_ID, AppConfig.SITE_ID)
                )
                if (response.code == 0) storeSessions(response.data)
            }
        }
        syncOnce()
        // A row still sending from before this start lost its send (its chat left); after the pull, which shows
        // the ones the server got as sent, it fails, to be retried. Like the pull, this throws nothing.
        runCatching { db.messageDao().markStaleSendingAsFailed(start) }
    }

    /** One pull; a failed pull is tried again by the next one, so nothing is thrown. */
    suspend fun syncOnce() {
        if (!UserSession.isLoggedIn) return
        runCatching {
            // Each cursor comes from im_sync_state and reads as 0 when absent, so the first pull
            // starts from zero.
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
            // runCatching is inline, so this return leaves syncOnce itself. A failed answer stores
            // nothing and keeps the old cursors.
            if (response.code != 0 || data == null) return
            storeSessions(data)
            storeMessages(data)
            // The open chat is marked read locally on every pull; the server is told only when
            // this pull brought a message for that session.
            activeSessionId?.let { markSessionRead(it, syncRemote = data.rows("messages").any { row -> row.get("session_id")?.asString == it }) }
            // Friend applies are merged onto a template with zero ids, so any field the server
            // omits keeps that default.
            data.rows("friend_applies").map { fromServer(it, ImFriendApplyEntity(applyId = 0, fromUid = "", createTime = 0)) }
                .takeIf { it.isNotEmpty() }?.let { db.friendApplyDao().upsertFriendApplies(it) }
            // Only cursors present in the answer are saved, so one the server leaves out keeps its
            // old value. They are written after the rows, so a failure while storing keeps the old
            // cursors and the next pull asks for the same data again. The last sync time is
            // written on every successful pull.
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
        // Drafts live only on this device; storeSessions carries them over when server rows
        // replace a session.
        db.sessionDao().updateDraft(sessionId, text, System.currentTimeMillis())
    }

    /** The API, as the send and upload members name it. */
    val apiService: ImApiService get() = api

    /**
     * Used only for the PUTs to upload URLs, which bypass the IM API. Reads and writes get 60 s
     * for large bodies.
     */
    private val http = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .writeTimeout(60, TimeUnit.SECONDS)
        .build()

    /** How many of the newest local messages each open chat shows; older ones come in pages. */
    private val messageWindows = MutableStateFlow<Map<String, Int>>(emptyMap())

    /**
     * The whole map is replaced on each change so Compose sees a new value. Entries are keyed by
     * localId as text and are removed when a media send ends, whatever the outcome.
     */
    private val uploadProgressState = mutableStateOf<Map<String, Float>>(emptyMap())

    /** Upload progress (0..1) of the messages being uploaded, by localId as text. */
    val uploadProgress: State<Map<String, Float>> get() = uploadProgressState

    /** The chat on screen: what sync brings for it is read at once. */
    @Volatile
    private var activeSessionId: String? = null

    /**
     * Token and ids are read at each call, so every request carries the session that is current at
     * that moment.
     */
    private fun basic() = ImBasicRequest(UserSession.token, AppConfig.MERCHANT_ID, AppConfig.SITE_ID)

    private fun sessionRequest(sessionId: String) =
        ImSessionRequest(UserSession.token, AppConfig.MERCHANT_ID, AppConfig.SITE_ID, sessionId)

    /** The data of a successful answer; a failed one throws its message as ImFriendlyException. */
    private fun <T> ImResponse<T>.dataOrThrow(fallback: String): T? {
        // A blank server message falls back to the caller's text. A success may still carry null
        // data, which callers that need data turn into their own exception.
        if (code != 0) throw ImFriendlyException(message.ifBlank { fallback })
        return data
    }

    // ---- sessions

    fun observeSessions(): Flow<List<ImSessionEntity>> = db.sessionDao().observeVisibleSessions()

    fun observeSession(sessionId: String): Flow<ImSessionEntity?> = db.sessionDao().observeSession(sessionId)

    fun observeStickers(): Flow<List<ImStickerEntity>> = db.stickerDao().observeStickers()

    /**
     * Set by the chat screen and read by syncOnce on its own coroutine, hence the volatile field.
     */
    fun setActiveSession(sessionId: String?) {
        activeSessionId = sessionId
    }

    suspend fun clearActiveSession(chatId: String) {
        // The active chat is cleared only if it is still this one, so leaving a chat after another
        // was opened keeps the newer one. The window is dropped, so the chat reopens at PAGE_SIZE.
        if (activeSessionId == chatId) activeSessionId = null
        messageWindows.value = messageWindows.value - chatId
    }

    /** Sets the session read locally; with [syncRemote] the server learns the last read msg_id too. */
    suspend fun markSessionRead(chatId: String, syncRemote: Boolean) {
        val dao = db.sessionDao()
        // A session that is not stored locally ends the call with no server request.
        val session = dao.getSession(chatId) ?: return
        // The newest local message decides; with none stored, the session's lastMsgId stands in.
        val lastMsgId = db.messageDao().getLatestMessage(chatId)?.msgId ?: session.lastMsgId
        // Written only when something changes, and lastReadMsgId never moves back. Unread 3,
        // lastRead 100 and newest 120 give unread 0 and lastRead 120.
        if (session.unreadCount != 0 || session.lastReadMsgId < lastMsgId) {
            dao.upsertSession(session.copy(unreadCount = 0, lastReadMsgId = maxOf(session.lastReadMsgId, lastMsgId)))
        }
        // Nothing is sent for a message id of 0. A failed remote read is swallowed, since the
        // local row is already updated.
        if (syncRemote && lastMsgId > 0) {
            runCatching {
                api.read(ImReadRequest(UserSession.token, AppConfig.MERCHANT_ID, AppConfig.SITE_ID, chatId, lastMsgId))
            }
        }
    }

    suspend fun setSessionTop(chatId: String, top: Boolean): Result<Unit> = runCatching {
        api.sessionTop(
            ImSessionTopRequest(UserSession.token, AppConfig.MERCHANT_ID, AppConfig.SITE_ID, chatId, if (top) 1 else 0)
        ).dataOrThrow("置顶设置失败")
        // The local row changes only after the server accepted, so on failure it stays as it was.
        db.sessionDao().getSession(chatId)?.let { db.sessionDao().upsertSession(it.copy(isTop = top)) }
        Unit
    }

    /** 0 mutes the session, 2 is normal. */
    suspend fun setSessionNotifyLevel(chatId: String, level: Int): Result<Unit> = runCatching {
        api.sessionNotify(
            ImSessionNotifyRequest(UserSession.token, AppConfig.MERCHANT_ID, AppConfig.SITE_ID, chatId, level)
        ).dataOrThrow("免打扰设置失败")
        db.sessionDao().getSession(chatId)?.let { db.sessionDao().upsertSession(it.copy(notifyLevel = level)) }
        Unit
    }

    /** Clears the history on the server and drops the local messages of the session. */
    suspend fun clearSession(sessionId: String): Result<Unit> = runCatching {
        api.sessionClear(sessionRequest(sessionId)).dataOrThrow("清空聊天记录失败")
        db.messageDao().deleteBySessionId(sessionId)
        db.sessionDao().getSession(sessionId)?.let {
            // clearMsgId is set to the session's last message id, recording how far the history
            // was cleared.
            db.sessionDao().upsertSession(it.copy(lastMsgContent = "", unreadCount = 0, clearMsgId = it.lastMsgId))
        }
        Unit
    }

    /** Hides the session (its row is kept, flagged deleted) until a new message arrives. */
    suspend fun deleteSession(sessionId: String): Result<Unit> = runCatching {
        api.sessionDelete(sessionRequest(sessionId)).dataOrThrow("删除会话失败")
        // Only the flag is set; the row stays for when the session reappears.
        db.sessionDao().getSession(sessionId)?.let { db.sessionDao().upsertSession(it.copy(isDeleted = true)) }
        Unit
    }

    suspend fun fetchSessionDetail(chatId: String): ImSessionDetailState? = runCatching {
        // Null data and any failure both give null. The template's sessionType 1 stands if the
        // server omits it.
        val data = api.sessionInfo(sessionRequest(chatId)).dataOrThrow("获取会话信息失败") ?: return null
        fromServer(data, ImSessionDetailState(sessionId = chatId, sessionType = 1, displayName = ""))
    }.getOrNull()

    /**
     * A purely local lookup among stored direct sessions.
     */
    suspend fun findDirectSessionIdByUid(uid: String): String? = db.sessionDao().getDirectSessionByUid(uid)?.sessionId

    // ---- friends

    fun observeFriends(): Flow<List<ImFriendEntity>> = db.friendDao().observeFriends()

    fun observeFriendApplies(): Flow<List<ImFriendApplyEntity>> = db.friendApplyDao().observeFriendApplies()

    /** The friend list from the server replaces the local one. */
    suspend fun refreshFriends() {
        runCatching {
            // A failure throws before clearAll, so the old list stays; a successful empty list
            // leaves no friends.
            val data = api.friendList(basic()).dataOrThrow("获取好友列表失败")
            val friends = data.rows("list").map { fromServer(it, ImFriendEntity(uid = "")) }
            db.friendDao().clearAll()
            if (friends.isNotEmpty()) db.friendDao().upsertFriends(friends)
        }
    }

    /** The friend requests sent to this account, newest first. */
    suspend fun refreshFriendApplies() {
        runCatching {
            val data = api.friendApplyList(ImPagedRequest(UserSession.token, AppConfig.MERCHANT_ID, AppConfig.SITE_ID))
                .dataOrThrow("获取好友申请失败")
            val applies = data.rows("list").map { fromServer(it, ImFriendApplyEntity(applyId = 0, fromUid = "", createTime = 0)) }
            // Applies are upserted and never cleared, so ones the server no longer lists remain
            // locally.
            if (applies.isNotEmpty()) db.friendApplyDao().upsertFriendApplies(applies)
        }
    }

    /** [action] is "accept" or "reject"; an accepted friend and their chat come in at once. */
    suspend fun handleFriendApply(applyId: Long, action: String): Result<Unit> = runCatching {
        api.friendApplyHandle(
            ImFriendApplyHandleRequest(UserSession.token, AppConfig.MERCHANT_ID, AppConfig.SITE_ID, applyId, action)
        ).dataOrThrow("处理好友申请失败")
        // The local apply becomes status 1 on "accept" and 2 on any other action.
        db.friendApplyDao().getById(applyId)?.let {
            db.friendApplyDao().upsertFriendApplies(listOf(it.copy(status = if (action == "accept") 1 else 2)))
        }
        if (action == "accept") {
            // Both calls swallow their own errors, so the result is a success once the server has
            // handled the apply.
            refreshFriends()
            syncOnce()
        }
    }

    suspend fun applyFriend(targetUid: String, applyMsg: String): Result<Unit> = runCatching {
        api.friendApply(
            ImFriendApplyRequest(UserSession.token, AppConfig.MERCHANT_ID, AppConfig.SITE_ID, to_uid = targetUid, apply_msg = applyMsg)
        ).dataOrThrow("发送好友申请失败")
        Unit
    }

    /** The users matching [keyword]; a failed search finds nobody. */
    suspend fun searchUsers(keyword: String): List<ImFriendSearchResult> = runCatching {
        val data = api.userSearch(ImUserSearchRequest(UserSession.token, AppConfig.MERCHANT_ID, AppConfig.SITE_ID, keyword))
            .dataOrThrow("搜索失败")
        // Any failure, including a refused search, yields an empty list.
        data.rows("list").map { fromServer(it, ImFriendSearchResult(uid = "", nickname = "")) }
    }.getOrDefault(emptyList())

    suspend fun fetchUserProfile(targetUid: String): Result<ImUserProfileState> = runCatching {
        // Here null data counts as a failure, unlike in searchUsers.
        val data = api.userProfile(ImUserProfileRequest(UserSession.token, AppConfig.MERCHANT_ID, AppConfig.SITE_ID, targetUid))
            .dataOrThrow("获取用户资料失败") ?: throw ImFriendlyException("获取用户资料失败")
        fromServer(data, ImUserProfileState(uid = targetUid, nickname = ""))
    }

    /** The remark becomes the chat's name, so the sessions are pulled again. */
    suspend fun updateFriendRemark(chatId: String, friendUid: String, remark: String): Result<Unit> = runCatching {
        api.friendRemark(
            ImFriendRemarkRequest(UserSession.token, AppConfig.MERCHANT_ID, AppConfig.SITE_ID, friendUid, remark)
        ).dataOrThrow("备注更新失败")
        // The local friend gets the remark at once; the pull then brings the renamed session.
        db.friendDao().getByUid(friendUid)?.let { db.friendDao().upsertFriend(it.copy(remarkName = remark)) }
        syncOnce()
    }

    suspend fun setFriendBlock(uid: String, blocked: Boolean): Result<Unit> = runCatching {
        api.friendBlock(
            ImFriendBlockRequest(UserSession.token, AppConfig.MERCHANT_ID, AppConfig.SITE_ID, uid, if (blocked) "block" else "unblock")
        ).dataOrThrow("操作失败")
        // The block state comes back with the refreshed friend list, which replaces the local one.
        refreshFriends()
    }

    /** Deletes the friend and hides their chat; its messages stay. */
    suspend fun deleteFriend(chatId: String, uid: String): Result<Unit> = runCatching {
        api.friendDelete(ImFriendUidRequest(UserSession.token, AppConfig.MERCHANT_ID, AppConfig.SITE_ID, uid))
            .dataOrThrow("删除好友失败")
        // The friend row is deleted, while the session is only flagged deleted, so its messages
        // stay.
        db.friendDao().deleteByUid(uid)
        db.sessionDao().getSession(chatId)?.let { db.sessionDao().upsertSession(it.copy(isDeleted = true)) }
        Unit
    }

    // ---- groups

    fun observeGroup(groupId: String): Flow<ImGroupEntity?> = db.groupDao().observeGroup(groupId)

    fun observeGroupMembers(groupId: String): Flow<List<ImGroupMemberEntity>> = db.groupMemberDao().observeMembers(groupId)

    private fun groupRequest(groupId: String) = ImGroupRequest(UserSession.token, AppConfig.MERCHANT_ID, AppConfig.SITE_ID, groupId)

    /** A new group with the picked friends; its chat comes in at once. */
    suspend fun createGroup(groupName: String, memberUids: List<String>): Result<ImCreateGroupState> = runCatching {
        // An empty member list is sent as null rather than as an empty string. The new chat is
        // pulled before the ids are read from the answer, and any missing fields keep the given
        // group name.
        val data = api.groupCreate(
            ImGroupCreateRequest(
                UserSession.token, AppConfig.MERCHANT_ID, AppConfig.SITE_ID, groupName,
                memberUids.joinToString(",").ifBlank { null }
            )
        ).dataOrThrow("创建群聊失败") ?: throw ImFriendlyException("创建群聊失败")
        syncOnce()
        fromServer(data, ImCreateGroupState(groupId = "", sessionId = "", groupName = groupName))
    }

    suspend fun refreshGroupInfo(groupId: String) {
        runCatching {
            // The return leaves refreshGroupInfo when the server sends no data, keeping the old
            // row.
            val data = api.groupInfo(groupRequest(groupId)).dataOrThrow("获取群信息失败") ?: return
            db.groupDao().upsertGroup(fromServer(data, ImGroupEntity(groupId = groupId)))
        }
    }

    suspend fun refreshGroupMembers(groupId: String) {
        runCatching {
            val data = api.groupMembers(ImGroupMembersRequest(UserSession.token, AppConfig.MERCHANT_ID, AppConfig.SITE_ID, groupId))
                .dataOrThrow("获取群成员失败")
            val members = data.rows("list").map { fromServer(it, ImGroupMemberEntity(groupId = groupId, uid = "")) }
            // Members are replaced, not merged. A failed call throws before the clear, so the old
            // list stays.
            db.groupMemberDao().clearByGroupId(groupId)
            if (members.isNotEmpty()) db.groupMemberDao().upsertMembers(members)
        }
    }

    /** After a change the group, its members and the sessions (the chat's name) are pulled again. */
    private suspend fun refreshGroup(groupId: String) {
        // Both refreshes swallow their errors, so one failing does not stop the other or the pull.
        refreshGroupInfo(groupId)
        refreshGroupMembers(groupId)
        syncOnce()
    }

    /**
     * Name, notice and avatar are sent as given, null included. Like the member actions below, a
     * success refreshes info, members and sessions.
     */
    suspend fun updateGroupInfo(groupId: String, name: String?, notice: String?, avatar: String?): Result<Unit> = runCatching {
        api.groupUpdate(
            ImGroupUpdateRequest(
                UserSession.token, AppConfig.MERCHANT_ID, AppConfig.SITE_ID, groupId,
                group_name = name, group_avatar_file_id = avatar, notice = notice
            )
        ).dataOrThrow("更新群信息失败")
        refreshGroup(groupId)
    }

    suspend fun updateGroupSetting(groupId: String, joinType: Int, invitePermission: Int): Result<Unit> = runCatching {
        api.groupSetting(
            ImGroupSettingRequest(UserSession.token, AppConfig.MERCHANT_ID, AppConfig.SITE_ID, groupId, joinType, invitePermission)
        ).dataOrThrow("更新群设置失败")
        // A setting changes only the group row, so members and sessions are not pulled.
        refreshGroupInfo(groupId)
    }

    suspend fun updateMyGroupNickname(groupId: String, nickname: String): Result<Unit> = runCatching {
        api.groupNickname(ImGroupNicknameRequest(UserSession.token, AppConfig.MERCHANT_ID, AppConfig.SITE_ID, groupId, nickname))
            .dataOrThrow("更新群昵称失败")
        refreshGroup(groupId)
    }

    suspend fun kickGroupMember(groupId: String, targetUid: String): Result<Unit> = runCatching {
        api.groupKick(ImGroupMemberActionRequest(UserSession.token, AppConfig.MERCHANT_ID, AppConfig.SITE_ID, groupId, targetUid))
            .dataOrThrow("移出失败")
        refreshGroup(groupId)
    }

    /** [action] "remove_admin" revokes, "set_admin" grants the admin role. */
    suspend fun updateGroupMemberRole(groupId: String, targetUid: String, action: String): Result<Unit> = runCatching {
        api.groupRole(ImGroupMemberActionRequest(UserSession.token, AppConfig.MERCHANT_ID, AppConfig.SITE_ID, groupId, targetUid, action))
            .dataOrThrow("操作失败")
        refreshGroup(groupId)
    }

    suspend fun transferGroupOwner(groupId: String, targetUid: String): Result<Unit> = runCatching {
        api.groupTransfer(ImGroupTransferRequest(UserSession.token, AppConfig.MERCHANT_ID, AppConfig.SITE_ID, groupId, targetUid))
            .dataOrThrow("转让失败")
        refreshGroup(groupId)
    }

    suspend fun inviteFriendsToGroup(groupId: String, uids: List<String>): Result<Unit> = runCatching {
        api.groupInvite(
            ImGroupInviteRequest(UserSession.token, AppConfig.MERCHANT_ID, AppConfig.SITE_ID, groupId, uids.joinToString(","))
        ).dataOrThrow("邀请失败")
        refreshGroup(groupId)
    }

    /** Leaves the group: its chat and its local rows are gone. */
    suspend fun quitGroup(chatId: String, groupId: String): Result<Unit> = runCatching {
        // Local rows are dropped only after the server accepted the quit.
        api.groupQuit(groupRequest(groupId)).dataOrThrow("退出失败")
        dropGroupLocally(chatId, groupId)
    }

    suspend fun dissolveGroup(chatId: String, groupId: String): Result<Unit> = runCatching {
        api.groupDissolve(groupRequest(groupId)).dataOrThrow("解散失败")
        dropGroupLocally(chatId, groupId)
    }

    private suspend fun dropGroupLocally(chatId: String, groupId: String) {
        // Deletes the messages, then the session row, then the member rows.
        db.messageDao().deleteBySessionId(chatId)
        db.sessionDao().deleteBySessionIds(listOf(chatId))
        db.groupMemberDao().clearByGroupId(groupId)
    }

    /** A page of the group's join requests; without [showAll] only the pending ones. */
    suspend fun fetchGroupApplyList(groupId: String, page: Int = 1, showAll: Boolean = false): Result<ImGroupApplyPageState> = runCatching {
        val data = api.groupApplyList(
            ImGroupApplyListRequest(UserSession.token, AppConfig.MERCHANT_ID, AppConfig.SITE_ID, groupId, page, show_all = if (showAll) 1 else 0)
        ).dataOrThrow("获取入群申请失败") ?: throw ImFriendlyException("获取入群申请失败")
        // The template holds the requested page and 20 per page for fields the server omits. Items
        // are parsed separately from the list array, because the key list does not match the items
        // field.
        fromServer(data, ImGroupApplyPageState(groupId, emptyList(), 0, 0, page, 20, false))
            .copy(items = data.rows("list").map { fromServer(it, ImGroupApplyItem(applyId = 0, uid = "", nickname = "")) })
    }

    /** [action] "accept" or "reject". */
    suspend fun handleGroupApply(applyId: Long, action: String): Result<Unit> = runCatching {
        api.groupApplyHandle(ImGroupApplyHandleRequest(UserSession.token, AppConfig.MERCHANT_ID, AppConfig.SITE_ID, applyId, action))
            .dataOrThrow("操作失败")
    }

    /** A group as one who may join it sees it, by its id or by a QR code's hash. */
    suspend fun fetchGroupPreview(groupId: String?, qrcodeHash: String?): Result<ImGroupPreviewState> = runCatching {
        // A blank id or hash is sent as null, so the server gets whichever of the two was given.
        val data = api.groupPreview(
            ImGroupPreviewRequest(UserSession.token, AppConfig.MERCHANT_ID, AppConfig.SITE_ID, groupId?.ifBlank { null }, qrcodeHash?.ifBlank { null })
        ).dataOrThrow("获取群信息失败") ?: throw ImFriendlyException("获取群信息失败")
        fromServer(data, ImGroupPreviewState(groupId = groupId.orEmpty(), groupName = ""))
    }

    /** Joins at once ("joined") or files a request; a joined group's chat comes in by sync. */
    suspend fun joinGroup(groupId: String, source: String, applyReason: String, qrcodeHash: String?): Result<ImGroupJoinState> = runCatching {
        val data = api.groupJoin(
            ImGroupJoinRequest(
                UserSession.token, AppConfig.MERCHANT_ID, AppConfig.SITE_ID, groupId, source,
                applyReason.ifBlank { null }, qrcodeHash?.ifBlank { null }
            )
        ).dataOrThrow("加入群聊失败") ?: throw ImFriendlyException("加入群聊失败")
        val joined = fromServer(data, ImGroupJoinState(groupId = groupId, status = ""))
        // Only an immediate join pulls the new chat; a filed request has nothing to fetch yet.
        if (joined.status == "joined") syncOnce()
        joined
    }

    /** [action] "accept" or "reject" of a group-invite card's ticket. */
    suspend fun handleGroupInvite(ticketHash: String, action: String): Result<Unit> = runCatching {
        api.groupInviteHandle(ImGroupInviteHandleRequest(UserSession.token, AppConfig.MERCHANT_ID, AppConfig.SITE_ID, ticketHash, action))
            .dataOrThrow("处理失败")
        // Pulled at once, so the chat of an accepted invite appears.
        syncOnce()
    }

    suspend fun createGroupQrcode(groupId: String, maxUses: Int = 0): Result<ImGroupQrcodeState> = runCatching {
        val data = api.groupQrcodeCreate(ImGroupQrcodeCreateRequest(UserSession.token, AppConfig.MERCHANT_ID, AppConfig.SITE_ID, groupId, maxUses))
            .dataOrThrow("生成群二维码失败") ?: throw ImFriendlyException("生成群二维码失败")
        fromServer(data, ImGroupQrcodeState(codeHash = "", expireTimeText = "", maxUses = maxUses, qrcodeContent = ""))
    }

    suspend fun revokeGroupQrcode(codeHash: String): Result<Unit> = runCatching {
        api.groupQrcodeRevoke(ImGroupQrcodeRevokeRequest(UserSession.token, AppConfig.MERCHANT_ID, AppConfig.SITE_ID, codeHash))
            .dataOrThrow("撤销失败")
    }

    // ---- messages

    /** The newest messages of the session in the window, oldest first. */
    @OptIn(ExperimentalCoroutinesApi::class)
    fun observeMessages(sessionId: String): Flow<List<ImMessageEntity>> =
        messageWindows.map { it[sessionId] ?: PAGE_SIZE }.distinctUntilChanged().flatMapLatest { limit ->
            db.messageDao().observeRecentMessages(sessionId, limit).map { it.reversed() }
        }

    fun observeMessageCount(sessionId: String): Flow<Int> = db.messageDao().observeMessageCount(sessionId)

    /**
     * Grows the chat's window by one page, starting from PAGE_SIZE when there is no entry, so 20
     * becomes 40, then 60. The new value makes observeMessages query again with the larger limit.
     */
    fun expandMessageWindow(chatId: String) {
        val windows = messageWindows.value
        messageWindows.value = windows + (chatId to (windows[chatId] ?: PAGE_SIZE) + PAGE_SIZE)
    }

    fun ensureMessageWindowAtLeast(chatId: String, count: Int) {
        val windows = messageWindows.value
        // The window never shrinks: a window of 20 asked for 35 becomes 35, and asked for 10 stays
        // 20.
        if ((windows[chatId] ?: PAGE_SIZE) < count) messageWindows.value = windows + (chatId to count)
    }

    suspend fun countLocalMessages(chatId: String): Int = db.messageDao().countMessages(chatId)

    /** The newest page of the session from the server (im_session_messages). */
    suspend fun refreshSessionMessages(sessionId: String) {
        runCatching {
            val data = api.sessionMessages(sessionRequest(sessionId)).dataOrThrow("获取消息失败")
            // The answer's list is rewrapped under messages, the key storeMessages reads; null
            // data gives an empty object, which stores nothing.
            storeMessages(data?.let { JsonObject().apply { add("messages", it.get("list")) } } ?: JsonObject())
        }
    }

    /** One page older than the oldest local message (im_history); false when the server has none. */
    suspend fun loadOlderMessages(chatId: String): Boolean {
        // A chat with no local seq sends Long.MAX_VALUE as the bound.
        val oldestSeq = db.messageDao().getOldestSeq(chatId) ?: Long.MAX_VALUE
        return runCatching {
            val data = api.history(
                ImHistoryRequest(UserSession.token, AppConfig.MERCHANT_ID, AppConfig.SITE_ID, chatId, oldestSeq)
            ).dataOrThrow("获取历史消息失败")
            val rows = data.rows("list")
            storeMessages(JsonObject().apply { add("messages", data?.get("list")) })
            // True only when the page had rows; any failure also gives false.
            rows.isNotEmpty()
        }.getOrDefault(false)
    }

    /** Saves a pending text message, then sends it; the result tells whether the send succeeded. */
    suspend fun sendTextMessage(
        sessionId: String,
        text: String,
        replyToMsgId: Long? = null,
        atUids: String? = null,
        isAtAll: Boolean = false
    ): Result<Unit> {
        // The quoted message is looked up locally. If it is absent, the reply id is still sent but
        // the quote fields stay null.
        val reply = replyToMsgId?.let { db.messageDao().getByServerMsgId(sessionId, it) }
        val pending = newPendingMessage(sessionId, "text", text).copy(
            replyToMsgId = replyToMsgId,
            replyToContent = reply?.content,
            replyToSenderUid = reply?.senderUid,
            replyToSenderName = reply?.senderNickname,
            replyToMsgType = reply?.msgType,
            atUids = atUids,
            isAtAll = isAtAll
        )
        // The row is saved before the send. Its returned id goes onto the copy that is sent, so
        // both status updates target this row.
        val localId = db.messageDao().insertMessage(pending)
        return sendTextPending(pending.copy(localId = localId))
    }

    /**
     * Shared by first sends and text retries; the row already exists, so only its state changes.
     */
    private suspend fun sendTextPending(pending: ImMessageEntity): Result<Unit> = runCatching {
        val response = sendLocalTextResponse(pending.sessionId, pending, pending.content)
        markPendingSent(pending, response.dataOrThrow("发送失败"))
        // A successful send is followed by a pull. A failed send marks the row failed with a
        // mapped text and never with the raw message of an unknown error.
        syncOnce()
    }.onFailure { markPendingSendFailed(pending, pending.localId, sendFailureMessage(it, allowDownInitialFailure = false)) }

    /** Sends a message that already has its local row (a media message after its upload). */
    private suspend fun sendExistingPendingMessage(pending: ImMessageEntity, localId: Long): Result<Unit> = runCatching {
        // Every field comes from the stored row, clientMsgId included, so a retry sends the same
        // identity as the first try.
        val response = api.send(
            ImSendRequest(
                token = UserSession.token,
                merchant_id = AppConfig.MERCHANT_ID,
                site_id = AppConfig.SITE_ID,
                session_id = pending.sessionId,
                client_msg_id = pending.clientMsgId,
                msg_type = pending.msgType,
                content = pending.content,
                reply_to_msg_id = pending.replyToMsgId,
                at_uids = pending.atUids,
                is_at_all = if (pending.isAtAll) 1 else null
            )
        )
        // Marks the row sent but does not pull; each caller pulls or refreshes afterwards.
        markPendingSent(pending.copy(localId = localId), response.dataOrThrow("发送失败"))
    }

    /** A new local row in sending state, after the newest local message of the session. */
    private suspend fun newPendingMessage(sessionId: String, msgType: String, content: String): ImMessageEntity {
        // The sender fields come from the logged-in user. senderShortName is the nickname's first
        // character, or empty for an empty nickname.
        val me = UserSession.userInfo
        return ImMessageEntity(
            clientMsgId = UUID.randomUUID().toString(),
            sessionId = sessionId,
            senderUid = me.uid,
            senderNickname = me.nickname,
            senderDisplayNickname = me.nickname,
            senderShortName = me.nickname.take(1),
            senderAvatar = me.avatar,
            isOutgoing = true,
            msgType = msgType,
            content = content,
            // Shares the newest seq; localId orders it after that message until the server gives its own.
            seq = db.messageDao().getLatestMessage(sessionId)?.seq,
            sendStatus = ImSendStatus.SENDING
        )
    }

    private suspend fun markPendingSent(pending: ImMessageEntity, row: JsonObject?) {
        // The server row is merged over the pending one, so fields it omits keep their local
        // values; without a row, the pending copy is kept as it is.
        val sent = row?.let { fromServer(it, pending) } ?: pending
        db.messageDao().updateMessage(
            sent.copy(
                localId = pending.localId,
                isOutgoing = true,
                sendStatus = ImSendStatus.SUCCESS,
                errorMessage = null,
                localPath = pending.localPath,
                thumbnailLocalPath = pending.thumbnailLocalPath
            )
        )
    }

    private suspend fun markPendingSendFailed(pending: ImMessageEntity, localId: Long, errorMessage: String) {
        // Starts from the stored row, so fields saved since the pending copy was taken are kept;
        // if the row is gone, the pending copy with this localId is written.
        val current = db.messageDao().getByLocalId(localId) ?: pending.copy(localId = localId)
        db.messageDao().updateMessage(current.copy(sendStatus = ImSendStatus.FAILED, errorMessage = errorMessage))
    }

    /** The text a failed send shows under its bubble. */
    private fun sendFailureMessage(error: Throwable, allowDownInitialFailure: Boolean): String = when (error) {
        is ImFriendlyException -> error.message.orEmpty()
        is IOException -> "网络异常，发送失败"
        is kotlinx.coroutines.TimeoutCancellationException -> "上传超时，请重试"
        is IllegalArgumentException -> error.message ?: "发送失败"
        else -> if (allowDownInitialFailure) error.message ?: "发送失败" else "发送失败"
    }

    /** Sends a failed text message again under its own row. */
    suspend fun retryFailedMessage(localId: Long): Result<Unit> {
        val message = db.messageDao().getByLocalId(localId)
            ?: return Result.failure(ImFriendlyException("消息不存在"))
        // The same row and clientMsgId are reused, so no second bubble appears.
        val pending = message.copy(sendStatus = ImSendStatus.SENDING, errorMessage = null)
        db.messageDao().updateMessage(pending)
        // Text goes through the full text path, which pulls on success and marks its own failure.
        // Other types resend their stored content with no new upload.
        return if (message.msgType == "text") {
            sendTextPending(pending)
        } else {
            sendExistingPendingMessage(pending, localId)
                .onFailure { markPendingSendFailed(pending, localId, sendFailureMessage(it, false)) }
        }
    }

    /** Uploads and sends a failed media message again under its own row. */
    suspend fun retryFailedMediaMessage(localId: Long, prepared: ImPreparedMediaMessage): Result<Unit> {
        val message = db.messageDao().getByLocalId(localId)
            ?: return Result.failure(ImFriendlyException("消息不存在"))
        val pending = message.copy(sendStatus = ImSendStatus.SENDING, errorMessage = null)
        db.messageDao().updateMessage(pending)
        // The media is uploaded again from prepared, under the same localId.
        return sendMediaMessage(prepared, message.sessionId, pending, localId)
    }

    /**
     * Deletes only the local row; nothing is sent to the server.
     */
    suspend fun deleteLocalFailedMessage(localId: Long): Result<Unit> = runCatching {
        db.messageDao().deleteByLocalId(localId)
    }

    suspend fun recallMessage(chatId: String, serverMsgId: Long): Result<Unit> = runCatching {
        api.recall(ImRecallRequest(UserSession.token, AppConfig.MERCHANT_ID, AppConfig.SITE_ID, serverMsgId))
            .dataOrThrow("撤回失败")
        db.messageDao().getByServerMsgId(chatId, serverMsgId)?.let {
            // The local row shows the recall at once, as status 2 with this user and the current
            // time; the pull then brings the server's version.
            db.messageDao().updateMessage(
                it.copy(status = 2, recallUid = UserSession.userInfo.uid, recallTime = System.currentTimeMillis())
            )
        }
        syncOnce()
    }

    // ---- media

    /** Saves a pending media message (local file shown while it uploads), then uploads and sends it. */
    suspend fun sendMediaMessage(sessionId: String, payload: ImPreparedMediaMessage): Result<Unit> {
        // The content stays empty until the upload yields a file id, and blank local paths become
        // null.
        val pending = newPendingMessage(sessionId, payload.msgType, "").copy(
            localPath = payload.asset.localPath.ifBlank { null },
            thumbnailLocalPath = payload.asset.thumbnailLocalPath.ifBlank { null },
            fileInfo = gson.toJson(
                mapOf(
                    "file_name" to payload.asset.fileName,
                    "file_size" to payload.asset.fileSize,
                    "width" to payload.asset.width,
                    "height" to payload.asset.height,
                    "duration" to payload.asset.durationSec
                )
            )
        )
        val localId = db.messageDao().insertMessage(pending)
        // Progress starts at 0, so the row shows an upload bar before the first byte leaves.
        updateUploadProgress(localId, 0f)
        return sendMediaMessage(payload, sessionId, pending.copy(localId = localId), localId)
    }

    private fun updateUploadProgress(localId: Long, progress: Float) {
        // Replacing the map notifies readers of uploadProgress.
        uploadProgressState.value = uploadProgressState.value + (localId.toString() to progress)
    }

    private fun clearUploadProgress(localId: Long) {
        uploadProgressState.value = uploadProgressState.value - localId.toString()
    }

    /** The content of a media message: its uploaded file and, for voice and video, the length. */
    private fun buildMediaContent(msgType: String, fileId: String, durationSec: Int?): String =
        gson.toJson(mapOf("msg_type" to msgType, "file_id" to fileId, "duration" to durationSec))

    /**
     * Uploads one asset: im_file_upload_auth, the bytes to the upload URL (or to each part URL),
     * then im_file_upload_confirm or im_file_multipart_complete. Returns the file id.
     */
    private suspend fun uploadMediaAsset(
        msgType: String,
        asset: ImUploadAsset,
        validateSize: Boolean,
        coverFileId: String?,
        onProgress: ((Float) -> Unit)? = null
    ): String {
        // The 10 MiB (10485760 bytes) limit applies only where validateSize is set: images, video
        // covers and stickers, not the main file of a media message.
        if (validateSize && asset.fileSize > MAX_IMAGE_BYTES) throw ImFriendlyException("图片不能超过10MB")
        val authData = api.fileUploadAuth(
            ImFileUploadAuthRequest(
                token = UserSession.token,
                merchant_id = AppConfig.MERCHANT_ID,
                site_id = AppConfig.SITE_ID,
                file_type = msgType,
                file_ext = asset.fileExt,
                file_size = asset.fileSize,
                mime_type = asset.mimeType.ifBlank { null },
                file_name = asset.fileName.ifBlank { null },
                width = asset.width,
                height = asset.height,
                duration = asset.durationSec
            )
        ).dataOrThrow("上传授权失败") ?: throw ImFriendlyException("上传授权失败")
        // part_urls is parsed separately into the part list; the template's values stand wherever
        // the server leaves a field out.
        val auth = fromServer(authData, ImUploadAuthState("", "single", "", asset.mimeType, emptyList(), 0))
            .copy(partUrls = authData.rows("part_urls").map { fromServer(it, ImUploadPartState(0, "")) })
        // Multipart is used only when the server asks for it and gives both part URLs and a
        // positive part size; otherwise one PUT sends the whole file.
        if (auth.uploadMode == "multipart" && auth.partUrls.isNotEmpty() && auth.partSize > 0) {
            // Parts are sorted by number and sliced by position. With a 5 MiB part size and 12 MiB
            // of bytes, the first part gets 0 to 5 MiB, the second 5 to 10 and the third 10 to 12,
            // and progress reports 5/12, 10/12, then 1.
            val parts = auth.partUrls.sortedBy { it.partNumber }.mapIndexed { index, part ->
                val from = index * auth.partSize
                val to = minOf(asset.bytes.size, from + auth.partSize)
                val etag = putBytes(part.uploadUrl, asset.bytes.copyOfRange(from, to), auth.contentType)
                // coerceAtLeast(1) keeps an empty file from dividing by zero.
                onProgress?.invoke(to.toFloat() / asset.bytes.size.coerceAtLeast(1))
                ImMultipartPartRequest(part.partNumber, etag)
            }
            // The part numbers and ETags go to the server in one completion call, along with any
            // cover id.
            api.fileMultipartComplete(
                ImFileMultipartCompleteRequest(
                    UserSession.token, AppConfig.MERCHANT_ID, AppConfig.SITE_ID, auth.fileId, parts, coverFileId
                )
            ).dataOrThrow("上传失败")
        } else {
            putBytes(auth.uploadUrl, asset.bytes, auth.contentType)
            // The single PUT reports only completion.
            onProgress?.invoke(1f)
            api.fileUploadConfirm(
                ImFileUploadConfirmRequest(UserSession.token, AppConfig.MERCHANT_ID, AppConfig.SITE_ID, auth.fileId, coverFileId)
            ).dataOrThrow("上传失败")
        }
        return auth.fileId
    }

    /** PUTs the bytes to an upload URL; returns the ETag the server answers. */
    private suspend fun putBytes(url: String, bytes: ByteArray, contentType: String): String = withContext(Dispatchers.IO) {
        // Runs on the IO dispatcher because execute blocks the thread until the answer arrives.
        val request = Request.Builder()
            .url(url)
            .put(bytes.toRequestBody(contentType.ifBlank { "application/octet-stream" }.toMediaTypeOrNull()))
            .build()
        // use closes the response. A non-2xx code throws with that code, and a missing ETag gives
        // an empty string; surrounding quotes are stripped.
        http.newCall(request).execute().use { response ->
            if (!response.isSuccessful) throw ImFriendlyException("上传失败（${response.code}）")
            response.header("ETag").orEmpty().trim('"')
        }
    }

    /** Uploads an image (a group avatar) and returns its file id. */
    suspend fun uploadImageAsset(asset: ImUploadAsset): Result<String> = runCatching {
        uploadMediaAsset(msgType = "image", asset = asset, validateSize = true, coverFileId = null)
    }

    // ---- forward and share

    suspend fun createMergeForward(chatId: String, serverMsgIds: List<Long>): Result<ImCreateMergeState> = runCatching {
        // The message ids are sent as one comma-separated string.
        val data = api.createMerge(
            ImCreateMergeRequest(
                UserSession.token, AppConfig.MERCHANT_ID, AppConfig.SITE_ID, chatId, serverMsgIds.joinToString(",")
            )
        ).dataOrThrow("合并转发失败") ?: throw ImFriendlyException("合并转发失败")
        fromServer(data, ImCreateMergeState(mergeId = "", title = "", msgCount = 0))
    }

    suspend fun fetchMergeDetail(mergeId: String): Result<ImMergeDetailState> = runCatching {
        val data = api.mergeDetail(ImMergeDetailRequest(UserSession.token, AppConfig.MERCHANT_ID, AppConfig.SITE_ID, mergeId))
            .dataOrThrow("获取聊天记录失败") ?: throw ImFriendlyException("获取聊天记录失败")
        // Items are parsed separately from the items array, each merged onto a template with sort
        // order 0.
        fromServer(data, ImMergeDetailState(mergeId = mergeId, title = "", msgCount = 0, items = emptyList()))
            .copy(items = data.rows("items").map { fromServer(it, ImMergeDetailItem(sortOrder = 0)) })
    }

    /**
     * Sends a ready content of any type as a new message of this device. A send cancelled on the
     * way (its chat left) is no failure: the message stays sending until sync brings what the server holds,
     * or, if the server never got it, until the next sync start fails it.
     */
    private suspend fun sendContentMessage(sessionId: String, msgType: String, content: String): Result<Unit> {
        val pending = newPendingMessage(sessionId, msgType, content)
        val localId = db.messageDao().insertMessage(pending)
        // The send itself does not pull, so a success pulls here.
        return sendExistingPendingMessage(pending.copy(localId = localId), localId)
            .onSuccess { syncOnce() }
            .onFailure {
                if (it is kotlinx.coroutines.CancellationException) throw it
                markPendingSendFailed(pending, localId, sendFailureMessage(it, false))
            }
    }

    /**
     * The content holds only the merge id.
     */
    suspend fun sendMergeForwardMessage(targetSessionId: String, mergeId: String): Result<Unit> =
        sendContentMessage(targetSessionId, "merge_forward", gson.toJson(mapOf("merge_id" to mergeId)))

    /**
     * The source time is formatted as yyyy-MM-dd HH:mm in the device's time zone, so the card
     * carries text, not a timestamp.
     */
    suspend fun sendForwardMessage(
        targetSessionId: String,
        senderName: String,
        contentType: String,
        content: String,
        sourceSentAt: Long
    ): Result<Unit> = sendContentMessage(
        targetSessionId,
        "forward",
        gson.toJson(
            mapOf(
                "sender_name" to senderName,
                "msg_type" to contentType,
                "content" to content,
                "original_time" to java.text.SimpleDateFormat("yyyy-MM-dd HH:mm", java.util.Locale.CHINA)
                    .format(java.util.Date(sourceSentAt))
            )
        )
    )

    /** A novel card (share_novel); with no chapter ([articleId] null or 0) it opens the book's detail. */
    suspend fun sendShareNovelMessage(
        sessionId: String,
        bookId: Int,
        bookName: String,
        coverUrl: String,
        author: String,
        articleId: Int?,
        articleTitle: String
    ): Result<Unit> = sendContentMessage(
        sessionId,
        "share_novel",
        gson.toJson(
            mapOf(
                "book_id" to bookId, "book_name" to bookName, "cover_url" to coverUrl, "author" to author,
                "article_id" to (articleId ?: 0), "article_title" to articleTitle
            )
        )
    )

    /** A book-circle post card (share_post). */
    suspend fun sendSharePostMessage(
        sessionId: String,
        postId: Long,
        title: String,
        coverFileId: String,
        coverUrl: String,
        contentText: String,
        authorUid: String,
        authorNickname: String
    ): Result<Unit> = sendContentMessage(
        sessionId,
        "share_post",
        gson.toJson(
            mapOf(
                "post_id" to postId, "title" to title, "cover_file_id" to coverFileId, "cover_url" to coverUrl,
                "content_text" to contentText, "author_uid" to authorUid, "author_nickname" to authorNickname
            )
        )
    )

    // ---- stickers

    /** The user's stickers from the server, in the order this device keeps (new ones after). */
    suspend fun refreshStickers() {
        runCatching {
            // The local order is read before anything is cleared.
            val known = db.stickerDao().getOrderedStickers().map { it.fileId }
            val data = api.stickerList(basic()).dataOrThrow("获取表情失败")
            // A known sticker sorts by its old position and a new one after all known ones;
            // sortedBy is stable, so new ones keep the server's order. Known a,b,c and server
            // c,d,a give a,c,d.
            val stickers = data.rows("list").map { fromServer(it, ImStickerEntity(fileId = "")) }
                .sortedBy { known.indexOf(it.fileId).takeIf { i -> i >= 0 } ?: known.size }
            // A failed call throws before this line, keeping the old stickers; a successful empty
            // list clears them.
            db.stickerDao().clearAll()
            if (stickers.isNotEmpty()) updateStickerOrder(stickers)
        }
    }

    suspend fun addStickerByFileId(fileId: String): Result<Unit> = runCatching {
        val data = api.stickerAdd(ImStickerFileRequest(UserSession.token, AppConfig.MERCHANT_ID, AppConfig.SITE_ID, fileId))
            .dataOrThrow("添加表情失败")
        // Without data, the sticker is stored with only its file id.
        val sticker = data?.let { fromServer(it, ImStickerEntity(fileId = fileId)) } ?: ImStickerEntity(fileId = fileId)
        db.stickerDao().upsertSticker(sticker)
    }

    suspend fun addStickerFromAsset(asset: ImUploadAsset): Result<Unit> = runCatching {
        val fileId = uploadMediaAsset(msgType = "sticker", asset = asset, validateSize = true, coverFileId = null)
        // getOrThrow makes a failed add fail this call too, even though the upload already
        // succeeded.
        addStickerByFileId(fileId).getOrThrow()
    }

    /**
     * The local row is deleted only after the server removed it.
     */
    suspend fun removeSticker(fileId: String): Result<Unit> = runCatching {
        api.stickerRemove(ImStickerFileRequest(UserSession.token, AppConfig.MERCHANT_ID, AppConfig.SITE_ID, fileId))
            .dataOrThrow("删除表情失败")
        db.stickerDao().deleteById(fileId)
    }

    /** Keeps the given order on this device (sortOrder = position). */
    suspend fun updateStickerOrder(stickers: List<ImStickerEntity>) {
        // sortOrder becomes the list position, so this list's order is the stored one.
        db.stickerDao().upsertStickers(stickers.mapIndexed { index, sticker -> sticker.copy(sortOrder = index) })
    }

    suspend fun sendStickerMessage(chatId: String, sticker: ImStickerEntity): Result<Unit> {
        // The content is the JSON a media message gets, with a null duration; the file id and
        // non-blank URL are also kept on the row.
        val pending = newPendingMessage(chatId, "sticker", buildMediaContent("sticker", sticker.fileId, null))
            .copy(fileId = sticker.fileId, fileUrl = sticker.fileUrl.ifBlank { null })
        val localId = db.messageDao().insertMessage(pending)
        // No upload happens; the sticker's file id is sent as is.
        return sendExistingPendingMessage(pending.copy(localId = localId), localId)
            .onSuccess { syncOnce() }
            .onFailure { markPendingSendFailed(pending, localId, sendFailureMessage(it, false)) }
    }

    /**
     * Sends an already-saved pending text message, reusing its clientMsgId, reply target and mentions
     * so the request matches the local row.
     */
    private suspend fun sendLocalTextResponse(
        sessionId: String,
        pendingMessage: ImMessageEntity,
        content: String
    ): ImResponse<JsonObject> {
        // apiService is the same api instance.
        return apiService.send(
            ImSendRequest(
                token = UserSession.token,
                merchant_id = AppConfig.MERCHANT_ID,
                site_id = AppConfig.SITE_ID,
                session_id = sessionId,
                client_msg_id = pendingMessage.clientMsgId,
                msg_type = "text",
                content = content,
                reply_to_msg_id = pendingMessage.replyToMsgId,
                at_uids = pendingMessage.atUids,
                is_at_all = if (pendingMessage.isAtAll) 1 else null
            )
        )
    }

    /**
     * 发送媒体消息的封装（包含上传逻辑）
     */
    private suspend fun sendMediaMessage(
        payload: ImPreparedMediaMessage,
        sessionId: String,
        pendingMessage: ImMessageEntity,
        localId: Long
    ): Result<Unit> {
        // Every step runs inside one runCatching, so an exception from the cover upload, the main
        // upload or the send reaches the failure branch below.
        return runCatching {
            SecurityManager.devLog(
                "IM media send start: type=${payload.msgType}, session=$sessionId, size=${payload.asset.fileSize}"
            )
            // Only video needs a cover; a video without one fails before any upload starts.
            val coverFileId = if (payload.msgType == "video") {
                val cover = payload.coverAsset ?: throw IllegalArgumentException("视频缺少封面")
                // Each upload gets its own 300000 ms (5 minute) limit, so a video can take up to 10
                // minutes in uploads.
                withTimeout(300000L) { uploadCoverFileId(cover) }
            } else {
                null
            }
            // While the main file is sent, its progress goes into uploadProgress under localId.
            val fileId = withTimeout(300000L) { uploadMediaFileId(payload, coverFileId, localId) }
            val content = buildMediaContent(
                msgType = payload.msgType,
                fileId = fileId,
                durationSec = payload.asset.durationSec
            )
            SecurityManager.devLog(
                "IM media send uploaded: type=${payload.msgType}, fileId=$fileId"
            )
            // The cover's fileId is stored in coverFileId.
            val uploadedPendingMessage = pendingMessage.copy(
                localId = localId,
                content = content,
                fileId = fileId,
                coverFileId = coverFileId
            )

            // getOrThrow turns a send failure into a failure of this whole block, so the failure
            // handling below runs.
            sendExistingPendingMessage(uploadedPendingMessage, localId).getOrThrow()
            // Refreshes this session's newest page instead of a full pull; errors there are
            // swallowed.
            refreshSessionMessages(sessionId)
            SecurityManager.devLog("IM media send success: type=${payload.msgType}, session=$sessionId")
        }.also { result ->
            clearUploadProgress(localId)
            // The progress entry was removed just before, whatever the outcome, so no bar remains
            // on a failed row.
            result.onFailure { error ->
                val errorMessage = sendFailureMessage(error, allowDownInitialFailure = true)
                // The original pendingMessage is passed here, not the uploaded copy, together with
                // localId.
                markPendingSendFailed(pendingMessage, localId, errorMessage)
                SecurityManager.devLog(
                    "IM media send failed: type=${payload.msgType}, session=$sessionId, error=${error.javaClass.simpleName}:${error.message}"
                )
            }
        }
    }

    /**
     * Uploads a video cover as an image with the size check on and no cover of its own.
     */
    private suspend fun uploadCoverFileId(cover: ImUploadAsset): String {
        return uploadMediaAsset(
            msgType = "image",
            asset = cover,
            validateSize = true,
            coverFileId = null
        )
    }

    /**
     * Uploads the main media without the size check and reports progress against the local message row
     * by localId.
     */
    private suspend fun uploadMediaFileId(
        payload: ImPreparedMediaMessage,
        coverFileId: String?,
        localId: Long
    ): String {
        return uploadMediaAsset(
            msgType = payload.msgType,
            asset = payload.asset,
            validateSize = false,
            coverFileId = coverFileId,
            onProgress = { progress -> updateUploadProgress(localId, progress) }
        )
    }

    /**
     * A missing or non-numeric value reads as 0.
     */
    private suspend fun syncValue(key: String): Long =
        db.syncStateDao().getState(key)?.value?.toLongOrNull() ?: 0L

    private suspend fun storeSessions(data: JsonObject?) {
        val dao = db.sessionDao()
        // Each row costs one local lookup to carry its draft over.
        val sessions = data.rows("sessions").map { row ->
            // The draft is the device's own: a server row keeps it.
            val session = fromServer(row, ImSessionEntity(sessionId = "", displayName = ""))
            val local = dao.getSession(session.sessionId)
            session.copy(draftText = local?.draftText.orEmpty(), draftUpdateTime = local?.draftUpdateTime ?: 0)
        }
        // An answer without sessions writes nothing, and sessions are never removed here.
        if (sessions.isNotEmpty()) dao.upsertSessions(sessions)
    }

    private suspend fun storeMessages(data: JsonObject) {
        val dao = db.messageDao()
        val myUid = UserSession.userInfo.uid
        // Each row is merged onto an empty message, so any field the server omits keeps that
        // default.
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
            // A row without clientMsgId gets server_ plus its msgId, such as server_42, as a
            // stable key. isOutgoing is recomputed from the sender, so this user's messages from
            // another device count as outgoing too. localId 0 marks a row with no local match.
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

    /**
     * A null receiver, a missing key or a non-array value gives an empty list, and non-object
     * elements are dropped.
     */
    private fun JsonObject?.rows(name: String): List<JsonObject> =
        this?.get(name)?.takeIf { it.isJsonArray }?.asJsonArray?.filter { it.isJsonObject }?.map { it.asJsonObject }
            .orEmpty()

    /** The template gives the fields the server leaves out; 0/1 flags become booleans. */
    private fun <T : Any> fromServer(row: JsonObject, template: T): T {
        // The template becomes snake_case JSON first, so its values act as the defaults.
        val merged = gson.toJsonTree(template).asJsonObject
        for ((key, value) in row.entrySet()) {
            // A JSON null never overwrites a default.
            if (value.isJsonNull) continue
            // Where the template holds a boolean and the server sends a number, any non-zero value
            // becomes true, so is_top 1 gives true and 0 gives false. Keys the template lacks are
            // added, but no field takes them when the JSON is read back.
            val isFlag = merged.get(key)?.let { it.isJsonPrimitive && it.asJsonPrimitive.isBoolean } == true
            merged.add(key, if (isFlag && value.asJsonPrimitive.isNumber) JsonPrimitive(value.asInt != 0) else value)
        }
        // A new object of the template's class is built; the template itself stays unchanged.
        return gson.fromJson(merged, template.javaClass)
    }

    companion object {
        /** Messages a chat shows at first and adds per page. */
        const val PAGE_SIZE = 20

        /** The size limit of an image checked before its upload. */
        private const val MAX_IMAGE_BYTES = 10L * 1024 * 1024
    }
}
