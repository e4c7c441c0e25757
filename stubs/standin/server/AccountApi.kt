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
}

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
    put("growth_level", user.growthLevel)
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
            account.codes["register:$qq"] == null || account.codes["register:$qq"] != params.str("code")?.trim() -> fail(1, "验证码错误或已过期")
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
            account.codes["reset:$qq"] == null || account.codes["reset:$qq"] != params.str("code")?.trim() -> fail(1, "验证码错误或已过期")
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
            account.codes["change:${user.uid}"] == null || account.codes["change:${user.uid}"] != params.str("code")?.trim() -> fail(1, "验证码错误或已过期")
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
