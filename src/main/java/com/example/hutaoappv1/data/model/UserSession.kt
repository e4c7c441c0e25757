/*
 * Keeps the signed-in session as Compose-observable state, backed by a private SharedPreferences
 * file, with the remembered password held in a separate encrypted preferences file when one can be
 * created. init must run first, since it assigns both lateinit stores and loads the token, ids,
 * remembered credentials and, when a token exists, the cached profile. The login and update
 * methods change memory first and then write the matching keys with apply(), so disk writes are
 * asynchronous. logout wipes the session file but writes back the remembered username, flag and
 * password.
 */
package com.example.hutaoappv1.data.model

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKeys

object UserSession {
    /**
     * Assigned only in init; reading it earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var prefs: SharedPreferences

    // 记住的密码存于加密偏好；无法创建加密存储时与 prefs 为同一文件
    private lateinit var credentialPrefs: SharedPreferences

    // 当前登录令牌，未登录时为空字符串
    var token by mutableStateOf("")
        private set

    // 当前用户信息
    var userInfo by mutableStateOf(UserInfo())
        private set

    // 是否已登录
    var isLoggedIn by mutableStateOf(false)
        private set

    /**
     * 0 and 1 are the fallbacks used in every path: init, login parsing, logout and the effective
     * getters.
     */
    var merchantId by mutableStateOf(0)
        private set

    var siteId by mutableStateOf(1)
        private set

    // 保存的账号凭证
    var savedUsername by mutableStateOf("")
        private set

    var savedPassword by mutableStateOf("")
        private set

    // 是否记住密码
    var rememberPassword by mutableStateOf(false)
        private set

    /**
     * Storage scope derived by buildImStorageScopeKey whenever the uid or token changes; logout
     * sets it straight back to "guest".
     */
    var imStorageScopeKey by mutableStateOf("guest")
        private set

    // 未登录时使用默认 merchantId / siteId
    val effectiveMerchantId: Int
        get() = if (isLoggedIn) merchantId else 0

    /**
     * Stored ids are ignored while logged out, so siteId 5 with isLoggedIn false still yields 1.
     */
    val effectiveSiteId: Int
        get() = if (isLoggedIn) siteId else 1

    /**
     * Prefers the trimmed uid, then a token hash, then guest: uid " 42 " gives "uid_42". The Int
     * hash is read as unsigned so the hex has no minus sign (hashCode -1 gives "token_ffffffff").
     * A blank uid and a blank token give "guest".
     */
    private fun buildImStorageScopeKey(uid: String, token: String): String {
        val normalizedUid = uid.trim()
        if (normalizedUid.isNotEmpty()) {
            return "uid_$normalizedUid"
        }
        if (token.isNotBlank()) {
            return "token_${token.hashCode().toUInt().toString(16)}"
        }
        return "guest"
    }

    fun init(context: Context) {
        prefs = context.getSharedPreferences("user_session", Context.MODE_PRIVATE)
        // If creating the encrypted store throws, credentialPrefs becomes the very same object as
        // prefs; the identity check below depends on that.
        credentialPrefs = try {
            EncryptedSharedPreferences.create(
                "user_credentials", MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC), context,
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
            )
        } catch (e: Exception) {
            prefs
        }
        token = prefs.getString("token", "") ?: ""
        val loggedUid = prefs.getString("uid", "") ?: ""
        merchantId = prefs.getInt("merchant_id", 0)
        siteId = prefs.getInt("site_id", 1)
        savedUsername = prefs.getString("saved_username", "") ?: ""
        // 旧版本明文保存的密码读出后移入加密偏好
        savedPassword = credentialPrefs.getString("saved_password", null) ?: prefs.getString("saved_password", "") ?: ""
        // Runs only when the stores are distinct. Because the encrypted value is preferred when
        // reading, an old plain copy is copied over only when no encrypted one exists; either way
        // the plain key is removed.
        if (credentialPrefs !== prefs && prefs.contains("saved_password")) {
            credentialPrefs.edit().putString("saved_password", savedPassword).apply()
            prefs.edit().remove("saved_password").apply()
        }
        rememberPassword = prefs.getBoolean("remember_password", false)
        imStorageScopeKey = buildImStorageScopeKey(loggedUid, token)
        // Login state depends on the token alone, so a session with an empty uid still counts as
        // logged in.
        isLoggedIn = token.isNotEmpty()
        if (isLoggedIn) {
            userInfo = UserInfo(
                uid = loggedUid,
                nickname = prefs.getString("nickname", "") ?: "",
                avatar = prefs.getString("avatar", "") ?: "",
                level = prefs.getInt("level", 1),
                growthLevel = prefs.getInt("growth_level", prefs.getInt("level", 1)),
                expirationTime = prefs.getString("expiration_time", "") ?: ""
            )
        }
    }

    /**
     * The map is loosely typed. Numbers go through parseIntValue, so an Int, a Long, a Double or a
     * numeric String all work, and missing or mistyped keys fall back to the defaults.
     */
    fun onLoginSuccess(token: String, data: Map<String, Any?>) {
        this.token = token
        this.isLoggedIn = true
        this.merchantId = parseIntValue(data["merchant_id"]) ?: 0
        this.siteId = parseIntValue(data["site_id"]) ?: 1
        this.userInfo = UserInfo(
            uid = data["uid"] as? String ?: "",
            nickname = data["nickname"] as? String ?: "",
            avatar = data["avatar"] as? String ?: "",
            level = parseIntValue(data["level"]) ?: 1,
            growthLevel = parseIntValue(data["growth_level"]) ?: parseIntValue(data["level"]) ?: 1,
            expirationTime = data["expiration_time"] as? String ?: ""
        )
        // Recomputed after userInfo is replaced, so the new uid wins over the token hash.
        imStorageScopeKey = buildImStorageScopeKey(userInfo.uid, token)
        prefs.edit()
            .putString("token", token)
            .putString("uid", userInfo.uid)
            .putInt("merchant_id", merchantId)
            .putInt("site_id", siteId)
            .putString("nickname", userInfo.nickname)
            .putString("avatar", userInfo.avatar)
            .putInt("level", userInfo.level)
            .putInt("growth_level", userInfo.growthLevel)
            .putString("expiration_time", userInfo.expirationTime)
            .apply()
    }

    /**
     * Only keys that are present with a usable type overwrite fields. Email, phone, points and the
     * counts are kept in memory only, and init does not restore them.
     */
    fun updateUserInfo(data: Map<String, Any?>) {
        userInfo = userInfo.copy(
            uid = data["uid"] as? String ?: userInfo.uid,
            nickname = data["nickname"] as? String ?: userInfo.nickname,
            avatar = data["avatar"] as? String ?: userInfo.avatar,
            email = data["email"] as? String ?: userInfo.email,
            phone = data["phone"] as? String ?: userInfo.phone,
            level = parseIntValue(data["level"]) ?: userInfo.level,
            growthLevel = parseIntValue(data["growth_level"]) ?: userInfo.growthLevel,
            expirationTime = data["expiration_time"] as? String ?: userInfo.expirationTime,
            points = parseIntValue(data["points"]) ?: userInfo.points,
            readCount = parseIntValue(data["read_count"]) ?: userInfo.readCount,
            bookshelfCount = parseIntValue(data["bookshelf_count"]) ?: userInfo.bookshelfCount
        )
        // A uid arriving here can move the scope key from a token hash to "uid_…".
        imStorageScopeKey = buildImStorageScopeKey(userInfo.uid, token)
        prefs.edit()
            .putString("nickname", userInfo.nickname)
            .putString("avatar", userInfo.avatar)
            .putInt("level", userInfo.level)
            .putInt("growth_level", userInfo.growthLevel)
            .putString("expiration_time", userInfo.expirationTime)
            .apply()
    }

    /**
     * Changes one field and its key only; the scope key is unaffected.
     */
    fun updateNickname(nickname: String) {
        userInfo = userInfo.copy(nickname = nickname)
        prefs.edit().putString("nickname", nickname).apply()
    }

    fun updateAvatar(avatarUrl: String) {
        userInfo = userInfo.copy(avatar = avatarUrl)
        prefs.edit().putString("avatar", avatarUrl).apply()
    }

    /**
     * Username and flag go to the session file and the password goes to credentialPrefs, in two
     * separate apply() calls.
     */
    fun saveCredentials(username: String, password: String) {
        savedUsername = username
        savedPassword = password
        rememberPassword = true
        prefs.edit()
            .putString("saved_username", username)
            .putBoolean("remember_password", true)
            .apply()
        credentialPrefs.edit().putString("saved_password", password).apply()
    }

    /**
     * Removes both the username and the password but writes the flag as false, so init reads false
     * either way.
     */
    fun clearCredentials() {
        savedUsername = ""
        savedPassword = ""
        rememberPassword = false
        prefs.edit()
            .remove("saved_username")
            .putBoolean("remember_password", false)
            .apply()
        credentialPrefs.edit().remove("saved_password").apply()
    }

    fun logout() {
        token = ""
        isLoggedIn = false
        merchantId = 0
        siteId = 1
        userInfo = UserInfo()
        imStorageScopeKey = "guest"
        // 清除所有持久化的会话数据（记住的账号密码保留，与内存中的一致）
        prefs.edit()
            .clear()
            .putString("saved_username", savedUsername)
            .putBoolean("remember_password", rememberPassword)
            .apply()
        // In the fallback case this is the cleared session file, so the password has to be written
        // back. An empty savedPassword writes an empty string.
        credentialPrefs.edit().putString("saved_password", savedPassword).apply()
    }

    /**
     * Doubles and Floats truncate toward zero (3.9 gives 3). "12" parses to 12, but "12.0" gives
     * null, so the caller's fallback is used.
     */
    private fun parseIntValue(value: Any?): Int? {
        return when (value) {
            is Int -> value
            is Long -> value.toInt()
            is Double -> value.toInt()
            is Float -> value.toInt()
            is String -> value.toIntOrNull()
            else -> null
        }
    }

    /**
     * Key names and defaults matching the literal strings and numbers written in the methods
     * above.
     */
    private const val DEFAULT_MERCHANT_ID = 0
    private const val DEFAULT_SITE_ID = 1
    private const val KEY_UID = "uid"
    private const val KEY_LEVEL = "level"
    private const val KEY_NICKNAME = "nickname"
    private const val KEY_AVATAR = "avatar"
    private const val PREF_NAME = "user_session"
    private const val KEY_TOKEN = "token"
    private const val KEY_MERCHANT_ID = "merchant_id"
    private const val KEY_SITE_ID = "site_id"
    private const val KEY_SAVED_USERNAME = "saved_username"
    private const val KEY_SAVED_PASSWORD = "saved_password"
    private const val KEY_REMEMBER_PWD = "remember_password"
    private const val KEY_GROWTH_LEVEL = "growth_level"
    private const val KEY_EXPIRATION = "expiration_time"
    private const val GUEST_STORAGE_SCOPE = "guest"
}
