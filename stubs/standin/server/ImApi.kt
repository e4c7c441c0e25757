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

/** An uploaded file: its bytes arrive by PUT (whole, or in parts), then a confirm makes it usable. */
class ImFile(
    val fileId: String,
    val owner: String,
    val fileType: String,
    val ext: String,
    val size: Long,
    val mime: String,
    val name: String,
    val width: Int?,
    val height: Int?,
    val duration: Int?,
    @Volatile var bytes: ByteArray? = null,
    val parts: ConcurrentHashMap<Int, ByteArray> = ConcurrentHashMap(),
    @Volatile var confirmed: Boolean = false,
    @Volatile var coverFileId: String? = null,
)

class ImMerge(val mergeId: String, val title: String, val creatorUid: String, val items: List<ImMessage>)

class ImState(private val server: StandInServer) {
    private val nextMsgId = AtomicLong(1000)
    val sessions = ConcurrentHashMap<String, ImSession>()
    private val memberships = ConcurrentHashMap<Pair<String, String>, ImMembership>()
    val messages = mutableListOf<ImMessage>()

    private val nextId = AtomicLong(1)
    val files = ConcurrentHashMap<String, ImFile>()
    val stickers = ConcurrentHashMap<String, MutableList<Pair<String, Long>>>()
    val merges = ConcurrentHashMap<String, ImMerge>()

    fun fileUrl(fileId: String) = "${server.baseUrl}im_file/$fileId"

    private fun info(file: ImFile): String =
        """{"file_name":"${file.name}","file_size":${file.size},"width":${file.width ?: 0},"height":${file.height ?: 0},"duration":${file.duration ?: 0}}"""

    fun newFile(owner: String, params: Map<String, Any?>): ImFile {
        val file = ImFile(
            fileId = "f${nextId.incrementAndGet()}", owner = owner,
            fileType = params.str("file_type") ?: "file", ext = params.str("file_ext").orEmpty(),
            size = params.long("file_size") ?: 0L, mime = params.str("mime_type") ?: "application/octet-stream",
            name = params.str("file_name").orEmpty(), width = params.int("width"), height = params.int("height"),
            duration = params.int("duration"),
        )
        files[file.fileId] = file
        return file
    }

    fun merge(user: User, sessionId: String, msgIds: List<Long>, title: String?): ImMerge {
        val picked = messages.filter { it.sessionId == sessionId && it.msgId in msgIds }.sortedBy { it.seq }
        val merge = ImMerge("m${nextId.incrementAndGet()}", title ?: "聊天记录", user.uid, picked)
        merges[merge.mergeId] = merge
        return merge
    }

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
        media: ImFile? = null,
    ): ImMessage {
        val session = sessions[sessionId] ?: error("no session $sessionId")
        messages.firstOrNull { it.clientMsgId == clientMsgId && it.senderUid == sender.uid }?.let { return it }
        val seq = (messages.filter { it.sessionId == sessionId }.maxOfOrNull { it.seq } ?: 0) + 1
        val message = ImMessage(
            msgId = nextMsgId.incrementAndGet(), clientMsgId = clientMsgId, sessionId = sessionId, seq = seq,
            senderUid = sender.uid, msgType = msgType, content = content, replyToMsgId = replyToMsgId,
            atUids = atUids, isAtAll = isAtAll,
            fileId = media?.fileId, fileUrl = media?.let { fileUrl(it.fileId) },
            fileInfo = media?.let { info(it) },
            coverFileId = media?.coverFileId, coverUrl = media?.coverFileId?.let { fileUrl(it) },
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
            "display_name" to (other?.let { server.contacts.displayName(uid, it) } ?: session.groupName),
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
        val applies = contacts.appliesTo(user.uid, params.long("client_friend_apply_max_id") ?: 0L)
        StandInServer.ok(im.sync(user.uid, params.long("client_max_msg_id") ?: 0L) + mapOf(
            "friend_applies" to applies.map { contacts.applyRow(it) },
            "server_friend_apply_max_id" to contacts.maxApplyId(user.uid),
        ))
    }
    imHandle("im_session_info.php") { user, params ->
        val session = sessionOf(user, params) ?: return@imHandle StandInServer.fail(404, "会话不存在")
        StandInServer.ok(im.sessionRow(user.uid, session) + contacts.sessionExtras(user.uid, session))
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
        // A media message names its uploaded (confirmed) file in its content.
        val media = Regex("\"file_id\":\"([^\"]+)\"").find(content)?.groupValues?.get(1)?.let { im.files[it] }
        if (msgType in listOf("image", "video", "voice", "file", "sticker") && media?.confirmed != true) {
            return@imHandle StandInServer.fail(400, "文件未上传")
        }
        val message = im.post(
            user, session.sessionId, msgType, content,
            clientMsgId = params.str("client_msg_id") ?: "srv_${System.nanoTime()}",
            replyToMsgId = params.long("reply_to_msg_id"),
            atUids = params.str("at_uids"),
            isAtAll = params.int("is_at_all") == 1,
            media = media,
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
    imHandle("im_file_upload_auth.php") { user, params ->
        val size = params.long("file_size") ?: 0L
        if (size <= 0) return@imHandle StandInServer.fail(400, "文件为空")
        val file = im.newFile(user.uid, params)
        val uploadUrl = "${baseUrl}im_upload/${file.fileId}"
        val multipart = size > IM_PART_SIZE
        val partCount = ((size + IM_PART_SIZE - 1) / IM_PART_SIZE).toInt()
        StandInServer.ok(mapOf(
            "file_id" to file.fileId,
            "upload_mode" to if (multipart) "multipart" else "single",
            "upload_url" to if (multipart) "" else uploadUrl,
            "content_type" to file.mime,
            "part_urls" to if (multipart) (1..partCount).map { mapOf("part_number" to it, "upload_url" to "$uploadUrl?part=$it") } else emptyList(),
            "part_size" to IM_PART_SIZE,
        ))
    }
    imHandle("im_file_upload_confirm.php") { user, params ->
        val file = params.str("file_id")?.let { im.files[it] }?.takeIf { it.owner == user.uid }
            ?: return@imHandle StandInServer.fail(404, "文件不存在")
        if (file.bytes == null) return@imHandle StandInServer.fail(400, "文件未上传")
        file.confirmed = true
        file.coverFileId = params.str("cover_file_id")
        StandInServer.ok(mapOf("file_id" to file.fileId, "file_url" to im.fileUrl(file.fileId)))
    }
    imHandle("im_file_multipart_complete.php") { user, params ->
        val file = params.str("file_id")?.let { im.files[it] }?.takeIf { it.owner == user.uid }
            ?: return@imHandle StandInServer.fail(404, "文件不存在")
        @Suppress("UNCHECKED_CAST")
        val parts = (params["parts"] as? List<Map<String, Any?>>).orEmpty().sortedBy { it.int("PartNumber") }
        val chunks = parts.map { part ->
            val chunk = file.parts[part.int("PartNumber") ?: 0]
            if (chunk == null || etagOf(chunk) != part.str("ETag")) return@imHandle StandInServer.fail(400, "分片校验失败")
            chunk
        }
        if (chunks.isEmpty() || chunks.sumOf { it.size }.toLong() != file.size) return@imHandle StandInServer.fail(400, "分片不完整")
        file.bytes = chunks.fold(ByteArray(0)) { all, chunk -> all + chunk }
        file.confirmed = true
        file.coverFileId = params.str("cover_file_id")
        StandInServer.ok(mapOf("file_id" to file.fileId, "file_url" to im.fileUrl(file.fileId)))
    }
    handleRaw("/im_upload/") { exchange ->
        val file = im.files[exchange.requestURI.path.removePrefix("/im_upload/")]
        val body = exchange.requestBody.readBytes()
        val part = exchange.requestURI.rawQuery.orEmpty().removePrefix("part=").toIntOrNull()
        if (file == null || exchange.requestMethod != "PUT") {
            exchange.sendResponseHeaders(404, -1)
        } else {
            if (part != null) file.parts[part] = body else file.bytes = body
            exchange.responseHeaders.set("ETag", "\"${etagOf(body)}\"")
            exchange.sendResponseHeaders(200, -1)
        }
    }
    handleRaw("/im_file/") { exchange ->
        val bytes = im.files[exchange.requestURI.path.removePrefix("/im_file/")]?.takeIf { it.confirmed }?.bytes
        if (bytes == null) {
            exchange.sendResponseHeaders(404, -1)
        } else {
            exchange.sendResponseHeaders(200, bytes.size.toLong())
            exchange.responseBody.write(bytes)
        }
    }
    imHandle("im_sticker_list.php") { user, _ ->
        val mine = im.stickers[user.uid].orEmpty()
        StandInServer.ok(mapOf("list" to mine.mapIndexed { index, (fileId, time) ->
            mapOf("file_id" to fileId, "file_url" to im.fileUrl(fileId), "sort_order" to index, "create_time" to time)
        }))
    }
    imHandle("im_sticker_add.php") { user, params ->
        val file = params.str("file_id")?.let { im.files[it] }?.takeIf { it.confirmed }
            ?: return@imHandle StandInServer.fail(404, "文件不存在")
        val mine = im.stickers.getOrPut(user.uid) { java.util.Collections.synchronizedList(mutableListOf()) }
        if (mine.any { it.first == file.fileId }) return@imHandle StandInServer.fail(400, "表情已添加")
        val time = System.currentTimeMillis()
        mine.add(file.fileId to time)
        StandInServer.ok(mapOf("file_id" to file.fileId, "file_url" to im.fileUrl(file.fileId), "sort_order" to mine.size - 1, "create_time" to time))
    }
    imHandle("im_sticker_remove.php") { user, params ->
        val removed = im.stickers[user.uid]?.removeIf { it.first == params.str("file_id") } == true
        if (removed) StandInServer.ok(mapOf("file_id" to params.str("file_id"))) else StandInServer.fail(404, "表情不存在")
    }
    imHandle("im_create_merge.php") { user, params ->
        val session = sessionOf(user, params) ?: return@imHandle StandInServer.fail(404, "会话不存在")
        val ids = params.str("msg_ids").orEmpty().split(',').mapNotNull { it.trim().toDoubleOrNull()?.toLong() }
        val merge = im.merge(user, session.sessionId, ids, params.str("title"))
        if (merge.items.isEmpty()) return@imHandle StandInServer.fail(400, "请选择消息")
        StandInServer.ok(mapOf("merge_id" to merge.mergeId, "title" to merge.title, "msg_count" to merge.items.size))
    }
    imHandle("im_merge_detail.php") { _, params ->
        val merge = params.str("merge_id")?.let { im.merges[it] } ?: return@imHandle StandInServer.fail(404, "聊天记录不存在")
        val format = java.text.SimpleDateFormat("yyyy-MM-dd HH:mm", java.util.Locale.CHINA)
        StandInServer.ok(mapOf(
            "merge_id" to merge.mergeId, "title" to merge.title, "msg_count" to merge.items.size,
            "creator_uid" to merge.creatorUid, "create_time_text" to format.format(java.util.Date()),
            "items" to merge.items.mapIndexed { index, m ->
                mapOf(
                    "sort_order" to index, "original_msg_id" to m.msgId, "sender_uid" to m.senderUid,
                    "sender_name" to (users.byUid(m.senderUid)?.nickname ?: ""), "msg_type" to m.msgType,
                    "content" to m.content, "original_time_text" to format.format(java.util.Date(m.createTime)),
                )
            },
        ))
    }
    imHandle("im_session_delete.php") { user, params ->
        val session = sessionOf(user, params) ?: return@imHandle StandInServer.fail(404, "会话不存在")
        im.membership(user.uid, session.sessionId).isDeleted = true
        StandInServer.ok(im.sessionRow(user.uid, session))
    }
}

private const val PAGE = 20

/** Files above this size are uploaded in parts of this size. */
const val IM_PART_SIZE = 256 * 1024

private fun etagOf(bytes: ByteArray) = StandInServer.sha256Hex(String(bytes, Charsets.ISO_8859_1)).take(32)
