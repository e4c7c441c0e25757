/*
 * Stand-in server: the account and profile endpoints (login, register, e-mail codes, passwords, user info, avatar, nickname, log upload, feedback).
 * E-mail codes are kept in AccountState.codes where a test can read them; no mail is sent.
 */
package standin.server

import standin.server.StandInServer.Companion.fail
import standin.server.StandInServer.Companion.ok
import java.security.SecureRandom
import java.util.Collections
import java.util.WeakHashMap
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger

/** One avatar a user has had; the newest is the current one. */
class AvatarRecord(val imgId: Int, val url: String)

/** The account area's state of one server. */
class AccountState {
    /** E-mail codes by purpose and addressee: "register:QQ", "reset:QQ", "change:UID". */
    val codes = ConcurrentHashMap<String, String>()
    val avatars = ConcurrentHashMap<String, CopyOnWriteArrayList<AvatarRecord>>()
    val currentAvatar = ConcurrentHashMap<String, Int>()
    /** Uploaded avatar images (JPEG bytes) by image id. */
    val avatarImages = ConcurrentHashMap<Int, ByteArray>()
    val nextImgId = AtomicInteger(1)
    /** Uploaded app logs (upload_log.php) by log id: the log file's text and the form's other fields. */
    val logs = ConcurrentHashMap<String, Map<String, String>>()
    val nextLogId = AtomicInteger(1)
    /** The inviter (an invite code is a registered user's ID) of each registered uid. */
    val invitedWith = ConcurrentHashMap<String, String>()
    /** Help-and-feedback threads by feedback id; guests' threads have no uid. */
    val feedback = ConcurrentHashMap<String, Feedback>()
    val nextFeedbackId = AtomicInteger(1)
    /** Uploaded feedback attachments by file id. */
    val feedbackFiles = ConcurrentHashMap<String, FeedbackFile>()

    /** Support's reply in a thread: the user has one more unread message and it is the user's turn. */
    fun staffReply(feedbackId: String, content: String) {
        val thread = feedback.getValue(feedbackId)
        thread.messages.add(FeedbackMessage(thread.messages.size + 1, 2, "客服", content, emptyList()))
        thread.userUnread++
        thread.waitingFor = 1
    }
}

class FeedbackFile(val fileId: String, val url: String, val kind: String, val bytes: ByteArray)

class FeedbackMessage(val id: Int, val senderRole: Int, val senderName: String, val content: String, val files: List<FeedbackFile>) {
    val createTime: String = java.time.LocalDateTime.now().withNano(0).toString().replace('T', ' ')
}

/** One feedback thread: its form, its messages, its status (0 open, 1 finished, 2 closed) and whose turn it is (1 the user, 2 support). */
class Feedback(val feedbackId: String, val uid: String?, val type: Int, val title: String, val contact: String, val source: Map<String, Any?>) {
    val messages = CopyOnWriteArrayList<FeedbackMessage>()
    var status = 0
    var waitingFor = 2
    var userUnread = 0
    val createTime: String = java.time.LocalDateTime.now().withNano(0).toString().replace('T', ' ')
}

private val feedbackTypes = mapOf(1 to "功能异常", 2 to "内容问题", 3 to "产品建议", 4 to "其他")
private val feedbackStatusText = mapOf(0 to "进行中", 1 to "已完成", 2 to "已关闭")
private val waitingForText = mapOf(1 to "待你回复", 2 to "等待客服回复")

private val accountStates = Collections.synchronizedMap(WeakHashMap<StandInServer, AccountState>())

val StandInServer.account: AccountState get() = accountStates.getOrPut(this) { AccountState() }

private val codeRandom = SecureRandom()

private fun newCode(): String = "%06d".format(codeRandom.nextInt(1_000_000))

/** What login.php, register.php and get_user_info.php tell about a user. */
fun StandInServer.userData(user: User, token: String? = null): Map<String, Any?> = buildMap {
    if (token != null) put("token", token)
    put("uid", user.uid)
    put("nickname", user.nickname)
    put("avatar", user.avatar)
    put("email", user.email)
    put("phone", "")
    put("level", user.level)
    put("growth_level", bbs.growthLevel(user.uid))
    put("expiration_time", user.expirationTime)
    put("merchant_id", 0)
    put("site_id", 1)
    put("points", user.points)
    put("read_count", 0)
    put("bookshelf_count", 0)
}

/** The parts of a multipart/form-data body, by field name (file parts as text). */
private fun multipartFields(contentType: String, body: ByteArray): Map<String, String> {
    val boundary = contentType.substringAfter("boundary=", "").trim().trim('"')
    if (boundary.isEmpty()) return emptyMap()
    return body.toString(Charsets.ISO_8859_1).split("--$boundary").mapNotNull { part ->
        val headerEnd = part.indexOf("\r\n\r\n").takeIf { it >= 0 } ?: return@mapNotNull null
        val name = Regex("name=\"([^\"]*)\"").find(part.substring(0, headerEnd))?.groupValues?.get(1) ?: return@mapNotNull null
        val value = part.substring(headerEnd + 4).removeSuffix("\r\n")
        name to String(value.toByteArray(Charsets.ISO_8859_1), Charsets.UTF_8)
    }.toMap()
}

/** Serves bytes by GET at path (avatars, the update's APK). */
fun StandInServer.serveFile(path: String, bytes: ByteArray, contentType: String) = handleRaw(path) { exchange ->
    exchange.responseHeaders.set("Content-Type", contentType)
    exchange.sendResponseHeaders(200, bytes.size.toLong())
    exchange.responseBody.write(bytes)
}

internal fun StandInServer.installAccountApi() {
    // The app log upload is plain multipart (not the envelope), answered with plain JSON.
    handleRaw("${StandInServer.API_PREFIX}upload_log.php") { exchange ->
        val fields = multipartFields(exchange.requestHeaders.getFirst("Content-Type").orEmpty(), exchange.requestBody.readBytes())
        val answer = if (fields["log_file"].isNullOrEmpty()) fail(1, "没有日志文件") else {
            val id = "log${account.nextLogId.getAndIncrement()}"
            account.logs[id] = fields
            ok(mapOf("log_id" to id), "上传成功")
        }
        val bytes = com.google.gson.Gson().toJson(answer).toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.set("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(200, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    // Help and feedback (names inferred, the code names none): attachments first, then the form;
    // a guest (no token) submits without attachments; the list, a thread and replies need a login.
    handle("feedback_upload.php") { params, _ ->
        userOf(params) ?: return@handle loginExpired()
        val bytes = try {
            java.util.Base64.getDecoder().decode(params.str("file").orEmpty().substringAfter("base64,", ""))
        } catch (_: IllegalArgumentException) {
            ByteArray(0)
        }
        if (bytes.isEmpty()) return@handle fail(1, "附件格式错误")
        val id = "f${account.feedbackFiles.size + 1}"
        val kind = params.str("kind") ?: "image"
        val file = FeedbackFile(id, "${baseUrl}feedback/$id", kind, bytes)
        account.feedbackFiles[id] = file
        serveFile("/feedback/$id", bytes, if (kind == "video") "video/mp4" else "image/jpeg")
        ok(mapOf("file_id" to id, "url" to file.url, "kind" to kind))
    }

    handle("feedback_submit.php") { params, _ ->
        val user = userOf(params)
        if (!params.str("token").isNullOrBlank() && user == null) return@handle loginExpired()
        val content = params.str("content")?.trim().orEmpty()
        val type = params.int("feedback_type") ?: 0
        @Suppress("UNCHECKED_CAST")
        val fileIds = (params["attachment_ids"] as? List<Any?>).orEmpty().map { it.toString() }
        when {
            type !in feedbackTypes -> fail(1, "请选择反馈类型")
            content.isEmpty() -> fail(1, "请填写反馈内容")
            user == null && fileIds.isNotEmpty() -> fail(1, "游客不能上传附件")
            fileIds.any { !account.feedbackFiles.containsKey(it) } -> fail(1, "附件不存在")
            else -> {
                val id = account.nextFeedbackId.getAndIncrement().toString()
                val thread = Feedback(id, user?.uid, type, params.str("title")?.trim().orEmpty().ifEmpty { content.take(20) }, params.str("contact").orEmpty(), params)
                thread.messages.add(FeedbackMessage(1, 1, user?.nickname ?: "游客", content, fileIds.map { account.feedbackFiles.getValue(it) }))
                account.feedback[id] = thread
                ok(mapOf("feedback_id" to id), "提交成功")
            }
        }
    }

    fun Feedback.summary(): Map<String, Any?> = mapOf(
        "feedback_id" to feedbackId, "feedback_type" to type, "feedback_type_text" to feedbackTypes[type], "title" to title,
        "content" to messages.first().content, "latest_message_preview" to messages.last().content,
        "status" to status, "status_text" to feedbackStatusText[status], "waiting_for" to waitingFor,
        "waiting_for_text" to waitingForText[waitingFor], "user_unread_count" to userUnread,
        "last_message_time" to messages.last().createTime, "create_time" to createTime
    )

    fun FeedbackFile.ref(): Map<String, Any?> = mapOf("file_id" to fileId, "url" to url, "kind" to kind)

    handle("feedback_list.php") { params, _ ->
        val user = userOf(params) ?: return@handle loginExpired()
        val pageSize = params.int("page_size") ?: 20
        val page = (params.int("page") ?: 1).coerceAtLeast(1)
        val mine = account.feedback.values.filter { it.uid == user.uid && (params.int("status") == null || it.status == params.int("status")) }
            .sortedByDescending { it.feedbackId.toInt() }
        ok(mapOf(
            "total_pages" to (mine.size + pageSize - 1) / pageSize,
            "list" to mine.drop((page - 1) * pageSize).take(pageSize).map { it.summary() }
        ))
    }

    handle("feedback_detail.php") { params, _ ->
        val user = userOf(params) ?: return@handle loginExpired()
        val thread = account.feedback[params.str("feedback_id")]?.takeIf { it.uid == user.uid } ?: return@handle fail(1, "反馈不存在")
        thread.userUnread = 0
        ok(mapOf(
            "feedback" to thread.summary() + mapOf(
                "contact" to thread.contact, "book_id" to (thread.source.int("book_id") ?: 0),
                "article_id" to (thread.source.int("article_id") ?: 0), "images" to thread.messages.first().files.map { it.ref() }
            ),
            "messages" to thread.messages.map {
                mapOf("message_id" to it.id.toString(), "sender_role" to it.senderRole, "sender_name" to it.senderName,
                    "content" to it.content, "images" to it.files.map { f -> f.ref() }, "create_time" to it.createTime)
            }
        ))
    }

    handle("feedback_reply.php") { params, _ ->
        val user = userOf(params) ?: return@handle loginExpired()
        val thread = account.feedback[params.str("feedback_id")]?.takeIf { it.uid == user.uid } ?: return@handle fail(1, "反馈不存在")
        val content = params.str("content")?.trim().orEmpty()
        @Suppress("UNCHECKED_CAST")
        val fileIds = (params["attachment_ids"] as? List<Any?>).orEmpty().map { it.toString() }
        when {
            thread.status == 2 -> fail(1, "该反馈已关闭")
            content.isEmpty() && fileIds.isEmpty() -> fail(1, "请输入回复内容")
            fileIds.any { !account.feedbackFiles.containsKey(it) } -> fail(1, "附件不存在")
            else -> {
                thread.messages.add(FeedbackMessage(thread.messages.size + 1, 1, user.nickname, content, fileIds.map { account.feedbackFiles.getValue(it) }))
                thread.waitingFor = 2
                ok(message = "回复成功")
            }
        }
    }

    handle("feedback_unread.php") { params, _ ->
        val user = userOf(params) ?: return@handle loginExpired()
        ok(mapOf("unread_count" to account.feedback.values.filter { it.uid == user.uid }.sumOf { it.userUnread }))
    }

    handle("login.php") { params, _ ->
        val user = users.byLogin(params.str("username").orEmpty())
        when {
            params.str("username").isNullOrBlank() || params.str("password").isNullOrEmpty() -> fail(1, "请输入用户名和密码")
            user == null || !users.checkPassword(user, params.str("password")!!) -> fail(1, "用户名或密码错误")
            else -> ok(userData(user, users.issueToken(user)), "登录成功")
        }
    }

    // type 1: registration code for a new QQ number; type 2: password-reset code for a registered one.
    handle("sendemail.php") { params, _ ->
        val qq = params.str("qq")?.trim().orEmpty()
        when {
            qq.isEmpty() || !qq.all { it.isDigit() } -> fail(1, "QQ号格式错误")
            params.int("type") == 2 -> if (users.byLogin(qq) == null) fail(1, "该QQ未注册") else {
                account.codes["reset:$qq"] = newCode()
                ok(message = "验证码已发送到QQ邮箱")
            }
            users.byLogin(qq) != null -> fail(1, "该QQ已注册")
            else -> {
                account.codes["register:$qq"] = newCode()
                ok(message = "验证码已发送到QQ邮箱")
            }
        }
    }

    handle("register.php") { params, _ ->
        val qq = params.str("qq")?.trim().orEmpty()
        val username = params.str("username")?.trim().orEmpty()
        val password = params.str("password").orEmpty()
        val nickname = params.str("nickname")?.trim().orEmpty()
        when {
            listOf(qq, username, password, nickname, params.str("invite_code").orEmpty()).any { it.isBlank() } -> fail(1, "请填写完整注册信息")
            users.byUid(params.str("invite_code")?.trim()) == null -> fail(1, "邀请码无效")
            account.codes["register:$qq"] == null || account.codes["register:$qq"] != params.str("code")?.trim() -> fail(2, "验证码错误或已过期")
            users.byLogin(username) != null || users.byLogin(qq) != null -> fail(1, "用户名或QQ已注册")
            else -> {
                account.codes.remove("register:$qq")
                val user = users.create("$qq@qq.com", password, nickname)
                user.username = username
                user.qq = qq
                account.invitedWith[user.uid] = params.str("invite_code")!!.trim()
                ok(userData(user, users.issueToken(user)), "注册成功")
            }
        }
    }

    handle("resetpassword.php") { params, _ ->
        val qq = params.str("qq")?.trim().orEmpty()
        val user = users.byLogin(qq)
        val password = params.str("password").orEmpty()
        when {
            user == null -> fail(1, "该QQ未注册")
            account.codes["reset:$qq"] == null || account.codes["reset:$qq"] != params.str("code")?.trim() -> fail(2, "验证码错误或已过期")
            password.length < 6 -> fail(1, "密码至少6位")
            else -> {
                account.codes.remove("reset:$qq")
                users.setPassword(user, password)
                ok(message = "密码已重置")
            }
        }
    }

    handle("change_password_send_code.php") { params, _ ->
        val user = userOf(params) ?: return@handle loginExpired()
        account.codes["change:${user.uid}"] = newCode()
        ok(message = "验证码已发送到 ${user.email}")
    }

    handle("change_password.php") { params, _ ->
        val user = userOf(params) ?: return@handle loginExpired()
        val password = params.str("password").orEmpty()
        when {
            account.codes["change:${user.uid}"] == null || account.codes["change:${user.uid}"] != params.str("code")?.trim() -> fail(2, "验证码错误或已过期")
            password.length < 6 -> fail(1, "密码至少6位")
            else -> {
                account.codes.remove("change:${user.uid}")
                users.setPassword(user, password)
                ok(message = "密码修改成功")
            }
        }
    }

    handle("get_user_info.php") { params, _ ->
        val user = userOf(params) ?: return@handle loginExpired()
        ok(userData(user))
    }

    handle("update_nickname.php") { params, _ ->
        val user = userOf(params) ?: return@handle loginExpired()
        val nickname = params.str("nickname")?.trim().orEmpty()
        when {
            nickname.isEmpty() -> fail(1, "昵称不能为空")
            nickname.length > 50 -> fail(1, "昵称不能超过50个字符")
            else -> {
                user.nickname = nickname
                ok(mapOf("nickname" to nickname), "昵称修改成功")
            }
        }
    }

    handle("get_avatar_history.php") { params, _ ->
        val user = userOf(params) ?: return@handle loginExpired()
        val current = account.currentAvatar[user.uid]
        val list = account.avatars[user.uid].orEmpty().reversed().map {
            mapOf("img_id" to it.imgId, "avatar_url" to it.url, "is_current" to (it.imgId == current))
        }
        ok(mapOf("history" to mapOf("list" to list)))
    }

    // Either a new image (a data URI of a JPEG) or img_id, one of the user's past avatars.
    handle("update_avatar.php") { params, _ ->
        val user = userOf(params) ?: return@handle loginExpired()
        val image = params.str("image")
        val history = account.avatars.getOrPut(user.uid) { CopyOnWriteArrayList() }
        val record = if (image != null) {
            val bytes = try {
                java.util.Base64.getDecoder().decode(image.substringAfter("base64,", ""))
            } catch (_: IllegalArgumentException) {
                ByteArray(0)
            }
            if (bytes.isEmpty()) return@handle fail(1, "图片格式错误")
            val id = account.nextImgId.getAndIncrement()
            account.avatarImages[id] = bytes
            serveFile("/avatar/$id.jpg", bytes, "image/jpeg")
            AvatarRecord(id, "${baseUrl}avatar/$id.jpg").also { history.add(it) }
        } else {
            history.firstOrNull { it.imgId == params.int("img_id") } ?: return@handle fail(1, "头像不存在")
        }
        account.currentAvatar[user.uid] = record.imgId
        user.avatar = record.url
        ok(mapOf("avatar_url" to record.url), "头像修改成功")
    }
}
