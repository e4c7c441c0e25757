/*
 * Stand-in server: the messages endpoints (im_*.php: sync, sessions, messages, uploads, stickers, friends, groups).
 * State: sessions (direct between two users, or groups), each user's view of a session (pin, mute,
 * deleted, cleared-up-to, read-up-to), messages with a global msg_id and a per-session seq, uploaded
 * files and each user's stickers. Every answer and every sync is computed from that state.
 * Times are epoch milliseconds.
 */
package standin.server

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong

class ImSession(
    val sessionId: String,
    /** 1 direct, 2 group. */
    val sessionType: Int,
    val members: MutableList<String>,
    var groupName: String = "",
    val groupId: String = "",
)

/** One user's view of a session. */
class ImMembership(
    var isTop: Boolean = false,
    var notifyLevel: Int = 2,
    var isDeleted: Boolean = false,
    var clearMsgId: Long = 0,
    var lastReadMsgId: Long = 0,
    var updateTime: Long = System.currentTimeMillis(),
)

class ImMessage(
    val msgId: Long,
    val clientMsgId: String,
    val sessionId: String,
    val seq: Long,
    val senderUid: String,
    val msgType: String,
    val content: String,
    val replyToMsgId: Long? = null,
    val atUids: String? = null,
    val isAtAll: Boolean = false,
    val fileId: String? = null,
    val fileUrl: String? = null,
    val fileInfo: String? = null,
    val coverFileId: String? = null,
    val coverUrl: String? = null,
    var status: Int = 1,
    var recallUid: String? = null,
    var recallTime: Long? = null,
    val createTime: Long = System.currentTimeMillis(),
)

class ImState(private val server: StandInServer) {
    private val nextMsgId = AtomicLong(1000)
    val sessions = ConcurrentHashMap<String, ImSession>()
    private val memberships = ConcurrentHashMap<Pair<String, String>, ImMembership>()
    val messages = mutableListOf<ImMessage>()

    /** The direct session of two users, created on first use (id "d_<low uid>_<high uid>"). */
    fun directSession(a: User, b: User): String {
        val uids = listOf(a.uid, b.uid).sortedBy { it.toLong() }
        val id = "d_${uids[0]}_${uids[1]}"
        sessions.getOrPut(id) { ImSession(id, 1, uids.toMutableList()) }
        return id
    }

    fun membership(uid: String, sessionId: String): ImMembership =
        memberships.getOrPut(uid to sessionId) { ImMembership() }

    /** Adds a message from [sender] as im_send does; every member sees the session again. */
    @Synchronized
    fun post(
        sender: User,
        sessionId: String,
        msgType: String,
        content: String,
        clientMsgId: String = "srv_${System.nanoTime()}",
        replyToMsgId: Long? = null,
        atUids: String? = null,
        isAtAll: Boolean = false,
    ): ImMessage {
        val session = sessions[sessionId] ?: error("no session $sessionId")
        messages.firstOrNull { it.clientMsgId == clientMsgId && it.senderUid == sender.uid }?.let { return it }
        val seq = (messages.filter { it.sessionId == sessionId }.maxOfOrNull { it.seq } ?: 0) + 1
        val message = ImMessage(
            msgId = nextMsgId.incrementAndGet(), clientMsgId = clientMsgId, sessionId = sessionId, seq = seq,
            senderUid = sender.uid, msgType = msgType, content = content, replyToMsgId = replyToMsgId,
            atUids = atUids, isAtAll = isAtAll,
        )
        messages.add(message)
        session.members.forEach { uid ->
            membership(uid, sessionId).apply {
                isDeleted = false
                updateTime = message.createTime
                if (uid == sender.uid) lastReadMsgId = message.msgId
            }
        }
        return message
    }

    @Synchronized
    fun recall(user: User, msgId: Long): ImMessage? {
        val message = messages.firstOrNull { it.msgId == msgId } ?: return null
        message.status = 2
        message.recallUid = user.uid
        message.recallTime = System.currentTimeMillis()
        // The recall travels as a command message, so a sync by msg id carries it (and the recalled row).
        post(user, message.sessionId, "command",
            """{"cmd":"msg_recall","msg_id":$msgId,"sender_uid":"${user.uid}","recall_nickname":"${user.nickname}"}""")
        return message
    }

    fun sessionsOf(uid: String): List<ImSession> = sessions.values.filter { uid in it.members }

    @Synchronized
    fun visibleMessages(uid: String, sessionId: String): List<ImMessage> {
        val clearMsgId = membership(uid, sessionId).clearMsgId
        return messages.filter { it.sessionId == sessionId && it.msgId > clearMsgId }.sortedBy { it.seq }
    }

    fun sessionRow(uid: String, session: ImSession): Map<String, Any?> {
        val m = membership(uid, session.sessionId)
        val visible = visibleMessages(uid, session.sessionId)
        val last = visible.lastOrNull { it.msgType != "command" }
        val other = if (session.sessionType == 1) server.users.byUid(session.members.firstOrNull { it != uid }) else null
        val unread = visible.count { it.msgId > m.lastReadMsgId && it.senderUid != uid && it.msgType != "command" }
        return mapOf(
            "session_id" to session.sessionId,
            "session_type" to session.sessionType,
            "display_name" to (other?.nickname ?: session.groupName),
            "display_avatar" to (other?.avatar ?: ""),
            "other_uid" to other?.uid,
            "group_id" to session.groupId.ifEmpty { null },
            "member_count" to session.members.size,
            "last_msg_id" to (last?.msgId ?: 0L),
            "last_msg_content" to (last?.let { preview(it) } ?: ""),
            "last_msg_time" to (last?.createTime ?: 0L),
            "last_msg_sender_uid" to (last?.senderUid ?: ""),
            "last_msg_sender_name" to (last?.let { server.users.byUid(it.senderUid)?.nickname } ?: ""),
            "unread_count" to unread,
            "is_top" to if (m.isTop) 1 else 0,
            "notify_level" to m.notifyLevel,
            "is_deleted" to if (m.isDeleted) 1 else 0,
            "clear_msg_id" to m.clearMsgId,
            "last_read_msg_id" to m.lastReadMsgId,
            "sort_key" to (last?.createTime ?: m.updateTime),
            "update_time" to m.updateTime,
        )
    }

    private fun preview(message: ImMessage): String = when {
        message.status == 2 -> "撤回了一条消息"
        message.msgType == "text" -> message.content
        message.msgType == "image" -> "[图片]"
        message.msgType == "video" -> "[视频]"
        message.msgType == "voice" -> "[语音]"
        message.msgType == "file" -> "[文件]"
        message.msgType == "sticker" -> "[表情]"
        else -> "[消息]"
    }

    fun messageRow(message: ImMessage): Map<String, Any?> {
        val sender = server.users.byUid(message.senderUid)
        val reply = message.replyToMsgId?.let { id -> messages.firstOrNull { it.msgId == id } }
        return mapOf(
            "msg_id" to message.msgId,
            "client_msg_id" to message.clientMsgId,
            "session_id" to message.sessionId,
            "sender_uid" to message.senderUid,
            "sender_nickname" to (sender?.nickname ?: ""),
            "sender_display_nickname" to (sender?.nickname ?: ""),
            "sender_avatar" to (sender?.avatar ?: ""),
            "msg_type" to message.msgType,
            "content" to message.content,
            "reply_to_msg_id" to message.replyToMsgId,
            "reply_to_content" to reply?.let { if (it.status == 2) "" else it.content },
            "reply_to_sender_uid" to reply?.senderUid,
            "reply_to_sender_name" to reply?.let { server.users.byUid(it.senderUid)?.nickname },
            "reply_to_msg_type" to reply?.msgType,
            "seq" to message.seq,
            "is_at_all" to if (message.isAtAll) 1 else 0,
            "at_uids" to message.atUids,
            "file_id" to message.fileId,
            "file_url" to message.fileUrl,
            "file_info" to message.fileInfo,
            "cover_file_id" to message.coverFileId,
            "cover_url" to message.coverUrl,
            "status" to message.status,
            "recall_uid" to message.recallUid,
            "recall_time" to message.recallTime,
            "create_time" to message.createTime,
        )
    }

    /** What a sync answers: the user's sessions, the messages newer than the client's max id, and the new max. */
    @Synchronized
    fun sync(uid: String, clientMaxMsgId: Long): Map<String, Any?> {
        val mine = sessionsOf(uid).map { it.sessionId }.toSet()
        val newer = messages.filter { it.sessionId in mine && it.msgId > clientMaxMsgId }
        val recalledIds = newer.filter { it.msgType == "command" }.mapNotNull {
            Regex("\"msg_id\":(\\d+)").find(it.content)?.groupValues?.get(1)?.toLong()
        }.toSet()
        val changed = messages.filter { it.msgId in recalledIds && it.msgId <= clientMaxMsgId }
        val maxId = messages.filter { it.sessionId in mine }.maxOfOrNull { it.msgId } ?: 0L
        return mapOf(
            "sessions" to sessionsOf(uid).map { sessionRow(uid, it) },
            "messages" to (changed + newer).map { messageRow(it) },
            "friend_applies" to emptyList<Any>(),
            "server_max_msg_id" to maxOf(maxId, clientMaxMsgId),
            "server_global_max_msg_id" to 0,
            "server_friend_apply_max_id" to 0,
        )
    }
}

private val imStates = ConcurrentHashMap<StandInServer, ImState>()

/** The stand-in's IM state; tests prepare sessions and messages through it. */
val StandInServer.im: ImState get() = imStates.getOrPut(this) { ImState(this) }

internal fun StandInServer.installImApi() {
    val im = this.im
    /** Handles a call of a logged-in user; others get the login-expired answer. */
    fun imHandle(name: String, block: (User, Map<String, Any?>) -> Map<String, Any?>) =
        handle("im/$name") { params, _ -> userOf(params)?.let { block(it, params) } ?: loginExpired() }

    /** The caller's session named by session_id, or null when it is not theirs. */
    fun sessionOf(user: User, params: Map<String, Any?>): ImSession? =
        params.str("session_id")?.let { im.sessions[it] }?.takeIf { user.uid in it.members }

    imHandle("im_session_list.php") { user, _ ->
        StandInServer.ok(mapOf("sessions" to im.sessionsOf(user.uid).map { im.sessionRow(user.uid, it) }))
    }
    imHandle("im_sync.php") { user, params ->
        StandInServer.ok(im.sync(user.uid, params.long("client_max_msg_id") ?: 0L))
    }
    imHandle("im_session_info.php") { user, params ->
        val session = sessionOf(user, params) ?: return@imHandle StandInServer.fail(404, "会话不存在")
        StandInServer.ok(im.sessionRow(user.uid, session))
    }
    imHandle("im_session_messages.php") { user, params ->
        val session = sessionOf(user, params) ?: return@imHandle StandInServer.fail(404, "会话不存在")
        val all = im.visibleMessages(user.uid, session.sessionId)
        StandInServer.ok(mapOf("list" to all.takeLast(PAGE).map { im.messageRow(it) }, "has_more" to (all.size > PAGE)))
    }
    imHandle("im_history.php") { user, params ->
        val session = sessionOf(user, params) ?: return@imHandle StandInServer.fail(404, "会话不存在")
        val beforeSeq = params.long("before_seq") ?: Long.MAX_VALUE
        val older = im.visibleMessages(user.uid, session.sessionId).filter { it.seq < beforeSeq }
        StandInServer.ok(mapOf("list" to older.takeLast(PAGE).map { im.messageRow(it) }, "has_more" to (older.size > PAGE)))
    }
    imHandle("im_send.php") { user, params ->
        val session = sessionOf(user, params) ?: return@imHandle StandInServer.fail(404, "会话不存在")
        val content = params.str("content").orEmpty()
        val msgType = params.str("msg_type") ?: "text"
        if (msgType == "text" && content.isBlank()) return@imHandle StandInServer.fail(400, "消息内容不能为空")
        val message = im.post(
            user, session.sessionId, msgType, content,
            clientMsgId = params.str("client_msg_id") ?: "srv_${System.nanoTime()}",
            replyToMsgId = params.long("reply_to_msg_id"),
            atUids = params.str("at_uids"),
            isAtAll = params.int("is_at_all") == 1,
        )
        StandInServer.ok(im.messageRow(message))
    }
    imHandle("im_recall.php") { user, params ->
        val msgId = params.long("msg_id") ?: 0L
        val message = im.messages.firstOrNull { it.msgId == msgId }
            ?: return@imHandle StandInServer.fail(404, "消息不存在")
        when {
            message.senderUid != user.uid -> StandInServer.fail(403, "只能撤回自己的消息")
            System.currentTimeMillis() - message.createTime > 120_000L -> StandInServer.fail(400, "超过2分钟的消息不能撤回")
            else -> StandInServer.ok(im.messageRow(im.recall(user, msgId)!!))
        }
    }
    imHandle("im_read.php") { user, params ->
        val session = sessionOf(user, params) ?: return@imHandle StandInServer.fail(404, "会话不存在")
        val m = im.membership(user.uid, session.sessionId)
        m.lastReadMsgId = maxOf(m.lastReadMsgId, params.long("last_read_msg_id") ?: 0L)
        StandInServer.ok(mapOf("session_id" to session.sessionId, "last_read_msg_id" to m.lastReadMsgId))
    }
    imHandle("im_session_top.php") { user, params ->
        val session = sessionOf(user, params) ?: return@imHandle StandInServer.fail(404, "会话不存在")
        im.membership(user.uid, session.sessionId).isTop = params.int("is_top") == 1
        StandInServer.ok(im.sessionRow(user.uid, session))
    }
    imHandle("im_session_notify.php") { user, params ->
        val session = sessionOf(user, params) ?: return@imHandle StandInServer.fail(404, "会话不存在")
        im.membership(user.uid, session.sessionId).notifyLevel = params.int("notify_level") ?: 2
        StandInServer.ok(im.sessionRow(user.uid, session))
    }
    imHandle("im_session_clear.php") { user, params ->
        val session = sessionOf(user, params) ?: return@imHandle StandInServer.fail(404, "会话不存在")
        val m = im.membership(user.uid, session.sessionId)
        m.clearMsgId = im.messages.filter { it.sessionId == session.sessionId }.maxOfOrNull { it.msgId } ?: 0L
        m.lastReadMsgId = maxOf(m.lastReadMsgId, m.clearMsgId)
        StandInServer.ok(im.sessionRow(user.uid, session))
    }
    imHandle("im_session_delete.php") { user, params ->
        val session = sessionOf(user, params) ?: return@imHandle StandInServer.fail(404, "会话不存在")
        im.membership(user.uid, session.sessionId).isDeleted = true
        StandInServer.ok(im.sessionRow(user.uid, session))
    }
}

private const val PAGE = 20
