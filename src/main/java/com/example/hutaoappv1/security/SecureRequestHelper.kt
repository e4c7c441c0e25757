/*
 * Sends an encrypted POST and returns the decrypted reply as a map, or null when encryption,
 * transport, decryption or handshake fails. The blocking entry point makes sure a session key
 * exists, then hands the body to a transport that walks the API domain pool before falling back to
 * the configured URL. Any key refresh goes through the shared SecurityManager instance, so
 * clearing the key here affects every caller. Each decrypted reply is checked for a login-expired
 * code, and logout is posted to the main thread.
 */
package com.example.hutaoappv1.security

import android.os.Handler
import android.os.Looper
import com.example.hutaoappv1.config.AppConfig
import com.example.hutaoappv1.config.ProxyCompatPreferences
import com.example.hutaoappv1.data.model.UserSession
import com.example.hutaoappv1.network.domain.ApiDomainManager
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

/**
 * Encrypted POST helper.
 *
 * 1. Ensure handshake
 * 2. encryptRequest → plain POST body → decryptResponse
 * 3. On 401 or a failed request / decrypt → one more handshake + one retry
 */
object SecureRequestHelper {

    /**
     * Timeouts are in milliseconds and apply to each connection attempt separately, and logTag
     * prefixes every log line from one request.
     */
    data class Options(
        val connectTimeoutMs: Int = 15000,
        val readTimeoutMs: Int = 15000,
        val logTag: String = "securePost"
    )

    /**
     * Suspending wrapper that runs the blocking network work and handshake on the IO dispatcher,
     * so it can be called from the main thread.
     */
    suspend fun postEncrypted(
        url: String,
        params: Map<String, Any?>,
        options: Options = Options()
    ): Map<String, Any?>? = withContext(Dispatchers.IO) {
        postEncryptedBlocking(url, params, options)
    }

    /**
     * Blocks the calling thread for the handshake and HTTP calls, so it should not be called from
     * the main thread.
     */
    fun postEncryptedBlocking(
        url: String,
        params: Map<String, Any?>,
        options: Options = Options()
    ): Map<String, Any?>? {
        val sm = SecurityManager.getInstance()

        // With force false, a handshake runs only when SecurityManager reports that one is needed,
        // so a cached key is reused.
        if (!ensureHandshake(sm, force = false, logTag = options.logTag)) return null

        var response = doPostEncrypted(sm, url, params, options)
        if (response != null) {
            // This 401 comes from the decrypted payload's code field, because a non-2xx HTTP
            // status already makes the transport return null.
            if (shouldRefreshKey(response)) {
                SecurityManager.devLog("${options.logTag}: server requested key refresh, retrying once")
                sm.clearKey()
                // If the forced handshake fails, control falls through and the original 401
                // response is returned.
                if (ensureHandshake(sm, force = true, logTag = options.logTag)) {
                    val retried = doPostEncrypted(sm, url, params, options)
                    // A null retry is returned as is, with no third attempt.
                    retried?.let { handleLoginExpired(it) }
                    return retried
                }
            }
            handleLoginExpired(response)
            return response
        }

        // Reaching here means one of three steps returned null: encryption, the transport or
        // decryption.
        SecurityManager.devLog("${options.logTag}: decrypt/request failed, refreshing key and retrying once")
        sm.clearKey()
        if (!ensureHandshake(sm, force = true, logTag = options.logTag)) return null
        response = doPostEncrypted(sm, url, params, options)
        response?.let { handleLoginExpired(it) }
        return response
    }

    private fun ensureHandshake(sm: SecurityManager, force: Boolean, logTag: String): Boolean {
        return try {
            // This return leaves the whole function with true and skips the handshake.
            if (!force && !sm.needsHandshake()) return true
            // runBlocking bridges the suspend handshake into this synchronous path.
            val result = runBlocking { sm.performHandshake(force = force) }
            if (!result.success) {
                SecurityManager.devLog("$logTag: handshake failed code=${result.errorCode}, msg=${result.errorMessage}")
            }
            result.success
        } catch (e: Exception) {
            SecurityManager.devLog("$logTag: handshake exception=${e.javaClass.simpleName}: ${e.message}")
            false
        }
    }

    private fun doPostEncrypted(
        sm: SecurityManager,
        url: String,
        params: Map<String, Any?>,
        options: Options
    ): Map<String, Any?>? {
        // Stops at the first null, so a missing key or a failed send skips the later steps.
        val encryptedBody = sm.encryptRequest(params) ?: return null
        val rawResponse = postRaw(url, encryptedBody, options) ?: return null
        return sm.decryptResponse(rawResponse)
    }

    /**
     * Transport: tries each base URL from the domain pool until one answers without IO failure;
     * once the pool is used up, falls back to the original url.
     */
    private fun postRaw(url: String, body: String, options: Options): String? {
        // Collects the targets already attempted and passes them to nextBaseUrl so no domain is
        // retried, and the loop ends once it returns null.
        val tried = mutableSetOf<String>()
        var switchedProviderOnce = false
        while (true) {
            val target = ApiDomainManager.nextBaseUrl(tried) ?: break
            tried += target
            val resolved = ApiDomainManager.replaceBase(url, target)
            try {
                // A non-2xx status returns null at once without trying another domain, and only an
                // IOException moves on to the next target.
                return postRawOnce(resolved, body, options)
            } catch (e: IOException) {
                SecurityManager.devLog("${options.logTag}: IO fail $resolved: ${e.message}")
                ApiDomainManager.reportFailure(target)
                switchedProviderOnce = true
            } catch (e: Exception) {
                SecurityManager.devLog("${options.logTag}: ${e.javaClass.simpleName}: ${e.message}")
                return null
            }
        }
        return try {
            postRawOnce(AppConfig.resolveUrl(url), body, options)
        } catch (e: IOException) {
            SecurityManager.devLog("${options.logTag}: IO on fallback url $url: ${e.message}")
            // The pool is reported as exhausted only when at least one pool domain and the
            // fallback both failed with IO errors.
            if (switchedProviderOnce) ApiDomainManager.onActivePoolExhausted()
            null
        } catch (e: Exception) {
            SecurityManager.devLog("${options.logTag}: ${e.javaClass.simpleName}: ${e.message}")
            null
        }
    }

    private fun postRawOnce(url: String, body: String, options: Options): String? {
        // Created outside the try, so a failure here propagates to postRaw and skips the finally
        // block.
        val conn = URL(url).openConnection() as HttpURLConnection

        return try {
            conn.requestMethod = "POST"
            conn.setRequestProperty("Content-Type", "text/plain")
            ProxyCompatPreferences.applyTo(conn)
            conn.connectTimeout = options.connectTimeoutMs
            conn.readTimeout = options.readTimeoutMs
            conn.doOutput = true
            conn.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
            val code = conn.responseCode
            SecurityManager.devLog("${options.logTag}: $url -> HTTP $code")
            if (code !in 200..299) {
                val errorBody = try {
                    // The error body is only logged, capped at 300 characters, and any read
                    // failure is ignored.
                    conn.errorStream?.bufferedReader()?.use { it.readText() }?.take(300)
                } catch (_: Exception) { null }
                SecurityManager.devLog("${options.logTag}: errorBody=$errorBody")
                return null
            }
            // Kotlin's bufferedReader decodes the reply as UTF-8, matching the encoding of the
            // request body.
            conn.inputStream.bufferedReader().use { it.readText() }
        } finally {
            try { conn.disconnect() } catch (_: Exception) { }
        }
    }

    private fun shouldRefreshKey(response: Map<String, Any?>): Boolean =
        codeInt(response) == 401

    private fun handleLoginExpired(response: Map<String, Any?>) {
        if (!isLoginExpired(response)) return
        // Logout is posted to the main looper, so it runs on the main thread even though this
        // method runs on a worker thread.
        Handler(Looper.getMainLooper()).post {
            // Rechecked when the task runs, so several expired replies in a row log the user out
            // only once.
            if (UserSession.isLoggedIn) UserSession.logout()
        }
    }

    private fun isLoginExpired(response: Map<String, Any?>): Boolean {
        val code = codeInt(response) ?: return false
        // Both conditions must hold: code 1 and a message containing one of the two fixed
        // substrings or "token" in any case.
        if (code != 1) return false
        val message = response["message"] as? String ?: return false
        return message.contains("登录") || message.contains("过期") ||
            message.contains("token", ignoreCase = true)
    }

    private fun codeInt(response: Map<String, Any?>): Int? {
        // Accepts numeric or string codes: 401 and "401" both give 401, 1.9 gives 1, and "abc" or
        // a missing key gives null.
        when (val raw = response["code"]) {
            is Number -> return raw.toInt()
            is String -> return raw.toIntOrNull()
            else -> return null
        }
    }
}
