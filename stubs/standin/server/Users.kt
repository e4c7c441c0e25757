/*
 * Stand-in server state: its users, their login tokens, levels and points. The account endpoints
 * (AccountApi.kt) create and change them; every area reads the caller through StandInServer.userOf.
 */
package standin.server

import java.security.SecureRandom
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

class User(
    val uid: String,
    var email: String,
    var passwordHash: String,
    var nickname: String,
    var avatar: String = "",
    /** 1 non-member (a new user), 2 member, 3 permanent member: only a test's own call raises it. */
    var level: Int = 1,
    var points: Int = 0,
    var expirationTime: String = "",
    /** The login name; the app tells users it is their QQ number. */
    var username: String = email.substringBefore('@'),
    var qq: String = email.substringBefore('@')
)

class Users {
    private val random = SecureRandom()
    private val nextUid = AtomicInteger(10001)
    private val byUid = ConcurrentHashMap<String, User>()
    private val uidByToken = ConcurrentHashMap<String, String>()

    fun create(email: String, password: String, nickname: String): User {
        val uid = nextUid.getAndIncrement().toString()
        return User(uid, email, hash(uid, password), nickname).also { byUid[uid] = it }
    }

    /** The user a login name names: the username, the QQ number or the e-mail address. */
    fun byLogin(name: String): User? = name.trim().let { n ->
        byUid.values.firstOrNull { it.username == n || it.qq == n || it.email.equals(n, ignoreCase = true) }
    }

    fun byEmail(email: String): User? = byUid.values.firstOrNull { it.email.equals(email.trim(), ignoreCase = true) }

    fun byUid(uid: String?): User? = uid?.let { byUid[it] }

    fun all(): List<User> = byUid.values.sortedBy { it.uid.toInt() }

    fun checkPassword(user: User, password: String): Boolean = user.passwordHash == hash(user.uid, password)

    fun setPassword(user: User, password: String) {
        user.passwordHash = hash(user.uid, password)
    }

    /** A new login token for the user; earlier tokens stay valid until revoked. */
    fun issueToken(user: User): String {
        val token = ByteArray(16).also { random.nextBytes(it) }.joinToString("") { "%02x".format(it) }
        uidByToken[token] = user.uid
        return token
    }

    fun byToken(token: String?): User? = token?.takeIf { it.isNotBlank() }?.let { uidByToken[it] }?.let { byUid[it] }

    fun revoke(token: String) {
        uidByToken.remove(token)
    }

    private fun hash(uid: String, password: String) = StandInServer.sha256Hex("$uid:$password")
}

/** The caller of a request, from its "token" parameter. */
fun StandInServer.userOf(params: Map<String, Any?>): User? = users.byToken(params["token"]?.toString())

/** The answer SecureRequestHelper takes for an expired login: code 1 and a message that names 登录. */
fun loginExpired(): Map<String, Any?> = StandInServer.fail(1, "登录已过期，请重新登录")

/** A request parameter as an Int; JSON numbers arrive as Double, some clients send strings. */
fun Map<String, Any?>.int(name: String): Int? = when (val v = this[name]) {
    is Number -> v.toInt()
    is String -> v.trim().toDoubleOrNull()?.toInt()
    else -> null
}

fun Map<String, Any?>.long(name: String): Long? = when (val v = this[name]) {
    is Number -> v.toLong()
    is String -> v.trim().toDoubleOrNull()?.toLong()
    else -> null
}

fun Map<String, Any?>.str(name: String): String? = this[name]?.let { if (it is Double && it % 1.0 == 0.0) it.toLong().toString() else it.toString() }
