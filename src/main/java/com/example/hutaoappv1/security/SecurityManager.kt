package com.example.hutaoappv1.security

import android.content.Context
import android.content.SharedPreferences
import android.util.Base64
import android.util.Log
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKeys
import com.example.hutaoappv1.config.AppConfig
import com.example.hutaoappv1.config.ProxyCompatPreferences
import com.example.hutaoappv1.network.domain.ApiDomainManager
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Process-wide singleton whose private constructor forces creation through init, which keeps only
 * the application context.
 */
class SecurityManager private constructor(private val context: Context) {

    companion object {
        private const val TAG = "SecurityManager"

        private const val PREF_AES_KEY = "aes_key"
        private const val PREF_PREVIOUS_AES_KEY = "previous_aes_key"
        private const val PREF_PREVIOUS_KEY_TIME = "previous_key_time"
        private const val PREF_DEVICE_ID = "device_id"
        private const val PREF_EXPIRE_AT = "expire_at"
        private const val PREF_KEY_TIME = "key_time"

        /**
         * 600,000 ms (ten minutes) during which getPreviousAesKey still returns the replaced key;
         * after that the entries are deleted on read.
         */
        private const val PREVIOUS_KEY_GRACE_MS = 600_000L

        /**
         * Volatile so the unsynchronized first read in init and getInstance sees an instance
         * published by another thread.
         */
        @Volatile
        private var instance: SecurityManager? = null

        /**
         * Double-checked locking: the second null check inside synchronized stops two racing
         * callers from each building an instance. NativeBridge.ensureLoaded runs before the
         * instance is published, so any thread that sees it non-null finds the native side already
         * loaded.
         */
        fun init(context: Context): SecurityManager {
            return instance ?: synchronized(this) {
                instance ?: SecurityManager(context.applicationContext).also {
                    NativeBridge.ensureLoaded()
                    instance = it
                }
            }
        }

        /**
         * Throws instead of creating lazily because it has no Context to build one with, so init
         * must have run earlier.
         */
        fun getInstance(): SecurityManager {
            return instance ?: throw IllegalStateException(
                "SecurityManager not initialized. Call SecurityManager.init(context) first."
            )
        }

        // Diagnostic hook; produces no output in this build
        fun devLog(msg: String) {
        }

        // Diagnostic hook for long text; produces no output in this build
        fun devLogLarge(label: String, text: String) {
        }
    }

    /**
     * Built on first access. If creating the encrypted store throws, a plain private preferences
     * file under a separate name is used instead, and values written to one file are not read back
     * from the other.
     */
    private val prefs by lazy {
        try {
            val masterKey = MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC)
            EncryptedSharedPreferences.create(
                "hutao_secure_prefs",
                masterKey,
                context,
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
            )
        } catch (e: Exception) {
            Log.e(TAG, "EncryptedSharedPreferences failed, falling back", e)
            context.getSharedPreferences("hutao_secure_prefs_fb", Context.MODE_PRIVATE)
        }
    }

    private val gson = Gson()
    /**
     * Serializes performHandshake so concurrent callers cannot each generate and save a different
     * key. A caller that waited re-checks needsHandshake and skips if the first one succeeded.
     */
    private val handshakeMutex = Mutex()

    /**
     * True when no stored key decodes; otherwise defers to CryptoHelper.isKeyExpired with the save
     * time, the server expiry in milliseconds (0 when never set) and a limit of 10,800,000 ms (3
     * hours).
     */
    fun needsHandshake(): Boolean {
        val aesKey = getAesKey()
        if (aesKey == null) return true
        val keyTime = prefs.getLong(PREF_KEY_TIME, 0L)
        val expireAt = prefs.getLong(PREF_EXPIRE_AT, 0L)
        return CryptoHelper.isKeyExpired(keyTime, expireAt, 3 * 3600 * 1000L)
    }

    /**
     * Looked up once and cached. A missing or empty value triggers a fresh native lookup, and an
     * empty result is stored as is, so the lookup repeats on the next call.
     */
    fun getDeviceId(): String {
        var id = prefs.getString(PREF_DEVICE_ID, null)
        if (id.isNullOrEmpty()) {
            id = NativeBridge.f(context) ?: ""
            prefs.edit().putString(PREF_DEVICE_ID, id).apply()
        }
        return id
    }

    fun isEmulator(): Boolean = NativeBridge.g()

    fun isRooted(): Boolean = NativeBridge.h()

    fun getDeviceName(): String = NativeBridge.i().orEmpty()

    fun isEnvironmentSafe(): Boolean = NativeBridge.j()

    /**
     * Returns null both when no key is stored and when the stored text is not valid Base64, so
     * callers treat a corrupt key like a missing one.
     */
    fun getAesKey(): ByteArray? {
        val base64 = prefs.getString(PREF_AES_KEY, null) ?: return null
        return try {
            Base64.decode(base64, Base64.NO_WRAP)
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Returns the replaced key only inside the grace window. Example: for a rotation at save time
     * S, a call at S+540,000 ms returns the key, while a call at S+660,000 ms, or with no save
     * time (0), deletes both entries and returns null.
     */
    private fun getPreviousAesKey(): ByteArray? {
        val saveTime = prefs.getLong(PREF_PREVIOUS_KEY_TIME, 0L)
        if (saveTime <= 0L || System.currentTimeMillis() - saveTime > PREVIOUS_KEY_GRACE_MS) {
            prefs.edit()
                .remove(PREF_PREVIOUS_AES_KEY)
                .remove(PREF_PREVIOUS_KEY_TIME)
                .apply()
            return null
        }
        val base64 = prefs.getString(PREF_PREVIOUS_AES_KEY, null) ?: return null
        return try {
            Base64.decode(base64, Base64.NO_WRAP)
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Stores the key with the current time, which needsHandshake reads. The outgoing key moves to
     * the previous slot only when one existed and differs, so saving the same key twice does not
     * restart the grace window. Both changes go through one editor, so they are applied together.
     */
    internal fun saveAesKey(key: ByteArray) {
        val oldKeyBase64 = prefs.getString(PREF_AES_KEY, null)
        val newKeyBase64 = Base64.encodeToString(key, Base64.NO_WRAP)
        val editor = prefs.edit()
            .putString(PREF_AES_KEY, newKeyBase64)
            .putLong(PREF_KEY_TIME, System.currentTimeMillis())

        if (!oldKeyBase64.isNullOrBlank() && oldKeyBase64 != newKeyBase64) {
            editor.putString(PREF_PREVIOUS_AES_KEY, oldKeyBase64)
                .putLong(PREF_PREVIOUS_KEY_TIME, System.currentTimeMillis())
        }

        editor.apply()
    }

    /**
     * Removes every key-related entry, including the previous key and the expiry, so the next
     * needsHandshake returns true; the device id is kept.
     */
    fun clearKey() {
        prefs.edit()
            .remove(PREF_AES_KEY)
            .remove(PREF_PREVIOUS_AES_KEY)
            .remove(PREF_PREVIOUS_KEY_TIME)
            .remove(PREF_KEY_TIME)
            .remove(PREF_EXPIRE_AT)
            .apply()
    }

    /**
     * Runs the whole key exchange under handshakeMutex on the IO dispatcher, and unless force is
     * true a still-valid key short-circuits to success. Every failure path zeroes the generated
     * key and reports errorCode -1, except server rejections, which carry the server's code.
     * Thrown exceptions are caught and turned into a failed result.
     */
    suspend fun performHandshake(force: Boolean = false): HandshakeResult {
        return handshakeMutex.withLock {
            withContext(Dispatchers.IO) {
                try {
                    if (!force && !needsHandshake()) {
                        devLog("handshake: skipped, existing key is still valid")
                        return@withContext HandshakeResult(true)
                    }

                    devLog("handshake: start")
                    // The new key is held only in memory until the server confirms it, so
                    // encryptRequest keeps using the old key until then.
                    val aesKey = CryptoHelper.generateAesKey() ?: run {
                        devLog("handshake: AES key generation failed")
                        return@withContext HandshakeResult(false, -1, "AES key generation failed")
                    }

                    val kBase64 = CryptoHelper.rsaEncryptToBase64(aesKey) ?: run {
                        devLog("handshake: RSA encryption failed")
                        aesKey.fill(0)
                        return@withContext HandshakeResult(false, -1, "RSA encryption failed")
                    }

                    val d = getDeviceId()
                    // Seconds, not milliseconds; the same value goes into the signed string and
                    // into body field t, so the two must stay in step.
                    val t = System.currentTimeMillis() / 1000
                    devLog("handshake: deviceId=$d, timestamp=$t")

                    // The signature input joins device id, timestamp and the encrypted key with
                    // pipes. Its SHA-256 hex digest is then RSA-encrypted as UTF-8 bytes, the same
                    // way as the key.
                    val signInput = "$d|$t|$kBase64"
                    val hashHex = CryptoHelper.sha256Hex(signInput)
                    val signEncrypted = hashHex?.let { CryptoHelper.rsaEncryptToBase64(it.toByteArray(Charsets.UTF_8)) } ?: run {
                        devLog("handshake: Signature encryption failed")
                        aesKey.fill(0)
                        return@withContext HandshakeResult(false, -1, "Signature encryption failed")
                    }

                    val bodyMap = mutableMapOf<String, Any>(
                        "d" to d,
                        "k" to kBase64,
                        "t" to t,
                        "s" to signEncrypted,
                        "merchant_id" to AppConfig.MERCHANT_ID,
                        "site_id" to AppConfig.SITE_ID,
                        "platform" to "android",
                        "device_name" to getDeviceName(),
                        "app_version" to AppConfig.APP_VERSION
                    )
                    // Each flag is added only when true, so a device that reports neither sends no
                    // field at all rather than false.
                    if (isEmulator()) bodyMap["is_emulator"] = true
                    if (isRooted()) bodyMap["is_rooted"] = true
                    val bodyJson = gson.toJson(bodyMap)
                    val obfuscatedBody = CryptoHelper.obfuscateEncode(bodyJson) ?: run {
                        devLog("handshake: obfuscateEncode failed")
                        aesKey.fill(0)
                        return@withContext HandshakeResult(false, -1, "Request encode failed")
                    }
                    devLog("handshake: request body length=${obfuscatedBody.length}")

                    val responseBody = performHandshakeRequest(obfuscatedBody)
                    if (responseBody == null) {
                        devLog("handshake: network request returned null")
                        aesKey.fill(0)
                        return@withContext HandshakeResult(false, -1, "Network request failed")
                    }
                    devLog("handshake: response length=${responseBody.length}, preview=${responseBody.take(100)}")

                    val decoded = CryptoHelper.obfuscateDecode(responseBody) ?: run {
                        devLog("handshake: obfuscateDecode returned null")
                        aesKey.fill(0)
                        return@withContext HandshakeResult(false, -1, "Response decode failed")
                    }
                    devLog("handshake: decodedJson=${decoded.take(200)}")

                    val responseJson = gson.fromJson<Map<String, Any>>(decoded, object : TypeToken<Map<String, Any>>() {}.type)
                    val iv = Base64.decode(responseJson["iv"] as String, Base64.DEFAULT)
                    val ciphertext = Base64.decode(responseJson["c"] as String, Base64.DEFAULT)
                    val tag = Base64.decode(responseJson["tag"] as String, Base64.DEFAULT)

                    // Only the key generated above can open this reply, so a successful decrypt
                    // shows the server recovered it from the RSA field.
                    val plaintext = CryptoHelper.aesGcmDecrypt(ciphertext, aesKey, iv, tag) ?: run {
                        devLog("handshake: AES-GCM decrypt failed")
                        aesKey.fill(0)
                        return@withContext HandshakeResult(false, -1, "AES decrypt failed")
                    }

                    val plaintextStr = String(plaintext, Charsets.UTF_8)
                    devLogLarge("handshake: plaintext=", plaintextStr)

                    val result = gson.fromJson<Map<String, Any>>(plaintextStr, object : TypeToken<Map<String, Any>>() {}.type)
                    // Gson maps untyped JSON numbers to Double, hence the cast and toInt. A
                    // missing or non-numeric code becomes -1 and counts as failure.
                    val code = (result["code"] as? Double)?.toInt() ?: -1

                    if (code != 0) {
                        aesKey.fill(0)
                        val msg = result["message"] as? String ?: "Unknown error"
                        devLog("handshake: server error code=$code msg=$msg")
                        return@withContext HandshakeResult(false, code, msg)
                    }

                    // Reached only with code 0; saving here also moves the old key into the
                    // previous slot for the grace window.
                    saveAesKey(aesKey)

                    val data = result["data"] as? Map<String, Any>
                    if (data != null) {
                        // v is treated as seconds and stored in milliseconds, so 1,800,000,000.0
                        // becomes 1,800,000,000,000. A zero or absent value leaves any earlier
                        // expiry in place.
                        val expireAt = (data["v"] as? Double)?.toLong() ?: 0L
                        if (expireAt > 0L) {
                            prefs.edit().putLong(PREF_EXPIRE_AT, expireAt * 1000).apply()
                        }
                    }

                    // saveAesKey has already stored a Base64 string, so zeroing the array does not
                    // affect the saved copy.
                    aesKey.fill(0)
                    devLog("handshake: success")
                    HandshakeResult(true)
                } catch (e: Exception) {
                    Log.e(TAG, "Handshake failed", e)
                    devLog("handshake: exception=${e.javaClass.simpleName}: ${e.message}")
                    HandshakeResult(false, -1, e.message ?: "Unknown error")
                }
            }
        }
    }

    /**
     * Returns null when no key is stored or encryption fails. It never starts a handshake itself,
     * so a completed handshake is a precondition.
     */
    fun encryptRequest(businessData: Map<String, Any?>): String? {
        val aesKey = getAesKey() ?: run {
            devLog("encryptRequest: AES key is null")
            return null
        }
        val d = getDeviceId()
        val t = System.currentTimeMillis() / 1000
        val n = CryptoHelper.generateNonce(16)

        // AAD binds the timestamp, the nonce from generateNonce(16) and the device id to the
        // ciphertext. The same t, n and d are sent in clear, so changing the order or separator
        // here breaks the tag check on the other end.
        val aadString = "$t|$n|$d"
        val businessJson = gson.toJson(businessData)
        devLog("encryptRequest: businessJson=${businessJson.take(2000)}")
        val aadBytes = aadString.toByteArray(Charsets.UTF_8)

        val encrypted = CryptoHelper.aesGcmEncrypt(businessJson.toByteArray(Charsets.UTF_8), aesKey, aadBytes) ?: run {
            devLog("encryptRequest: AES-GCM encrypt failed")
            return null
        }

        val payload = mapOf(
            "d" to d,
            "t" to t,
            "n" to n,
            "iv" to Base64.encodeToString(encrypted.iv, Base64.NO_WRAP),
            "c" to Base64.encodeToString(encrypted.ciphertext, Base64.NO_WRAP),
            "tag" to Base64.encodeToString(encrypted.tag, Base64.NO_WRAP)
        )

        val payloadJson = gson.toJson(payload)
        val result = CryptoHelper.obfuscateEncode(payloadJson)
        devLog("encryptRequest: obfuscated length=${result?.length}")
        return result
    }

    fun decryptResponse(responseBody: String): Map<String, Any>? {
        devLog("decryptResponse: rawBody length=${responseBody.length}, preview=${responseBody.take(100)}")
        val decoded = CryptoHelper.obfuscateDecode(responseBody) ?: run {
            devLog("decryptResponse: obfuscateDecode returned null")
            return null
        }
        devLog("decryptResponse: decodedJson=${decoded.take(200)}")
        val parsed: Map<String, Any> = try {
            gson.fromJson(decoded, object : TypeToken<Map<String, Any>>() {}.type)
        } catch (e: Exception) {
            devLog("decryptResponse: JSON parse failed: ${e.message}")
            return null
        }
        val iv = parsed["iv"] as? String
        val ciphertext = parsed["c"] as? String
        val tag = parsed["tag"] as? String

        // Safe casts above mean a JSON reply without these fields, such as a plain error object,
        // yields null and logs which keys it did contain.
        if (iv == null || ciphertext == null || tag == null) {
            devLog("decryptResponse: missing fields iv=${iv != null} c=${ciphertext != null} tag=${tag != null}, keys=${parsed.keys}")
            return null
        }

        val ivBytes = Base64.decode(iv, Base64.DEFAULT)
        val cBytes = Base64.decode(ciphertext, Base64.DEFAULT)
        val tagBytes = Base64.decode(tag, Base64.DEFAULT)

        val aesKey = getAesKey() ?: run {
            devLog("decryptResponse: AES key is null")
            return null
        }
        // The current key is tried first, and the previous key only on failure. This covers
        // replies sealed just before a handshake rotated the key; after the ten-minute window
        // getPreviousAesKey returns null and the failure stands.
        var plaintext = CryptoHelper.aesGcmDecrypt(cBytes, aesKey, ivBytes, tagBytes)
        if (plaintext == null) {
            devLog("decryptResponse: AES-GCM decrypt failed with current key")
            val previousAesKey = getPreviousAesKey()
            if (previousAesKey != null) {
                plaintext = CryptoHelper.aesGcmDecrypt(cBytes, previousAesKey, ivBytes, tagBytes)
                if (plaintext != null) {
                    devLog("decryptResponse: succeeded with previous key")
                }
            }
        }
        if (plaintext == null) {
            devLog("decryptResponse: AES-GCM decrypt failed")
            return null
        }

        val plaintextStr = String(plaintext, Charsets.UTF_8)
        devLogLarge("decryptResponse: plaintext=", plaintextStr)
        return try {
            gson.fromJson(plaintextStr, object : TypeToken<Map<String, Any>>() {}.type)
        } catch (e: Exception) {
            devLog("decryptResponse: final JSON parse failed: ${e.message}")
            null
        }
    }

    /**
     * Walks the active domain pool: each base from ApiDomainManager.nextBaseUrl is tried once, and
     * the tried set stops it coming back. An IOException marks that domain failed and moves on to
     * the next. Any other exception or a non-200 reply ends the attempt with null without trying
     * more domains. When the pool yields null, the configured URL is tried once as a last resort.
     */
    private fun performHandshakeRequest(body: String): String? {
        val targetUrl = AppConfig.handshakeUrl
        val tried = mutableSetOf<String>()
        var sawActiveDomainFailure = false
        while (true) {
            val active = ApiDomainManager.nextBaseUrl(tried)
            if (active == null) {
                return try {
                    performHandshakeRequestOnce(AppConfig.resolveUrl(targetUrl), body)
                } catch (e: IOException) {
                    devLog("handshakeHTTP: IO on fallback url $targetUrl: ${e.message}")
                    // Pool exhaustion is signalled only when at least one active domain actually
                    // failed, so an empty pool with a failing fallback does not report it.
                    if (sawActiveDomainFailure) ApiDomainManager.onActivePoolExhausted()
                    null
                } catch (e: Exception) {
                    devLog("handshakeHTTP: exception=${e.javaClass.simpleName}: ${e.message}")
                    Log.e(TAG, "Handshake request failed", e)
                    null
                }
            }
            tried.add(active)
            val url = ApiDomainManager.replaceBase(targetUrl, active)
            return try {
                performHandshakeRequestOnce(url, body)
            } catch (e: IOException) {
                devLog("handshakeHTTP: IO fail $url: ${e.message}")
                ApiDomainManager.reportFailure(active)
                sawActiveDomainFailure = true
                continue
            } catch (e: Exception) {
                devLog("handshakeHTTP: exception=${e.javaClass.simpleName}: ${e.message}")
                Log.e(TAG, "Handshake request failed", e)
                null
            }
        }
    }

    /**
     * Connection and transfer errors surface as IOException so the caller can switch domains. A
     * non-200 status instead returns null after reading the error body for logging.
     */
    @Throws(IOException::class)
    private fun performHandshakeRequestOnce(url: String, body: String): String? {
        devLog("handshakeHTTP: POST $url")
        val connection = URL(url).openConnection() as HttpURLConnection
        return try {
            connection.requestMethod = "POST"
            connection.setRequestProperty("Content-Type", "text/plain")
            // Called before the output stream is opened, while request settings can still be
            // changed on the connection.
            ProxyCompatPreferences.applyTo(connection)
            // 30,000 ms each for connect and read, so a single unresponsive domain can hold the
            // loop for up to about a minute before it moves on.
            connection.connectTimeout = 30000
            connection.readTimeout = 30000
            connection.doOutput = true
            connection.outputStream.use { os ->
                os.write(body.toByteArray(Charsets.UTF_8))
            }
            val code = connection.responseCode
            devLog("handshakeHTTP: responseCode=$code")
            // Only exactly 200 counts as success; any other code, including other 2xx values,
            // takes the error branch.
            if (code == 200) {
                connection.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
            } else {
                val errBody = try {
                    connection.errorStream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }
                } catch (_: Exception) { null }
                devLog("handshakeHTTP: error body=${errBody?.take(300)}")
                Log.e(TAG, "Handshake HTTP error: $code")
                null
            }
        } finally {
            try {
                connection.disconnect()
            } catch (_: Exception) {
            }
        }
    }

    /**
     * errorCode is -1 for local failures and the server's code for rejections. Success results
     * keep the defaults of 0 and an empty message.
     */
    data class HandshakeResult(
        val success: Boolean,
        val errorCode: Int = 0,
        val errorMessage: String = ""
    )
}
