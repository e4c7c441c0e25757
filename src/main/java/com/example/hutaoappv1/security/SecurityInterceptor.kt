/*
 * Sends every call through an encrypted envelope and hands the caller decrypted JSON, so business
 * code only sees plain data. intercept first makes sure a key exists, reads the request body as a
 * JSON map and encrypts it with securityManager. proceedWithEncrypted then sends the result as a
 * text/plain POST through proceedWithFailover, which walks the domains from ApiDomainManager until
 * one of them answers. If the response cannot be decrypted or carries code 401, the key is
 * cleared, a new handshake runs and the request is re-encrypted and sent again. Every resend
 * passes allowRetry = false, so one call leads to at most one resend, while _c = -1 in the data
 * starts a background forced handshake.
 */
package com.example.hutaoappv1.security

import android.util.Log
import com.example.hutaoappv1.config.AppConfig
import com.example.hutaoappv1.config.ProxyCompatPreferences
import com.example.hutaoappv1.log.AppLogManager
import com.example.hutaoappv1.network.domain.ApiDomainManager
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody
import okio.Buffer

/**
 * 统一加密拦截器
 * 自动加密请求、解密响应，保持业务代码无感知
 *
 * 功能：
 * 1. 自动加密所有请求（统一以 POST 发送）
 * 2. 自动解密响应
 * 3. _c=-1 静默更新密钥
 * 4. 401 自动重新握手
 */
class SecurityInterceptor(
    private val securityManager: SecurityManager
) : Interceptor {

    /**
     * Shared by every request; it parses request bodies and serializes decrypted responses.
     */
    private val gson = Gson()

    companion object {
        private const val TAG = "SecurityInterceptor"
    }

    /**
     * Runs on the OkHttp thread and may block it with runBlocking during handshakes.
     */
    override fun intercept(chain: Interceptor.Chain): Response {
        // 每次请求前密钥有效性预检
        ensureHandshake()

        val originalRequest = chain.request()

        // 获取原始请求体
        val originalBody = originalRequest.body
        // A missing body becomes an empty JSON object, so a GET request also leaves encrypted, as
        // a POST carrying an encrypted {}.
        val originalJson = if (originalBody != null) {
            val buffer = Buffer()
            originalBody.writeTo(buffer)
            buffer.readUtf8() ?: "{}"
        } else {
            "{}"
        }

        // 解析请求参数
        val body: Map<String, Any?> = try {
            // A body that is not a JSON object, such as an array, throws and falls back to an
            // empty map. Gson turns JSON numbers into Double here, so 3 becomes 3.0.
            gson.fromJson(originalJson, object : TypeToken<Map<String, Any?>>() {}.type) ?: emptyMap()
        } catch (e: Exception) {
            emptyMap()
        }

        // 加密请求
        val encryptedBody = securityManager.encryptRequest(body)
        // A null result means no usable key, so one blocking handshake is tried before giving up.
        if (encryptedBody == null) {
            // 加密失败，尝试重新握手
            Log.e(TAG, "Failed to encrypt request, attempting re-handshake")
            AppLogManager.e(TAG, "Failed to encrypt request, attempting re-handshake")
            runBlocking {
                securityManager.performHandshake()
            }

            // 重新加密
            val retryEncrypted = securityManager.encryptRequest(body)
            if (retryEncrypted == null) {
                // 仍然失败，不发送未加密的请求
                AppLogManager.e(TAG, "Failed to encrypt request after re-handshake")
                throw IOException("Failed to encrypt request")
            }
            // The request was already re-encrypted after a handshake, so no second recovery is
            // allowed.
            return proceedWithEncrypted(chain, originalRequest, retryEncrypted, body, false)
        }

        return proceedWithEncrypted(chain, originalRequest, encryptedBody, body, true)
    }

    /**
     * 使用加密数据发送请求
     */
    private fun proceedWithEncrypted(
        chain: Interceptor.Chain,
        originalRequest: Request,
        encryptedBody: String,
        originalParams: Map<String, Any?>,
        allowRetry: Boolean
    ): Response {
        // 构建加密请求
        val encryptedRequest = originalRequest.newBuilder()
            .post(encryptedBody.toRequestBody("text/plain".toMediaType()))

        // header() changes the same builder in place, so the unused return value is not lost.
        if (ProxyCompatPreferences.isProxyCompatHeadersEnabled()) {
            encryptedRequest
                .header("Accept", "text/plain")
                .header("Accept-Encoding", "identity")
                .header("Cache-Control", "no-cache")
                .header("Pragma", "no-cache")
                .header("Connection", "close")
        }

        val response = proceedWithFailover(chain, encryptedRequest.build())

        // 处理响应
        val responseBody = response.body
        if (responseBody != null) {
            // string() consumes the body, which is why the failure path below rebuilds the body
            // from responseText.
            val responseText = responseBody.string()

            // 解密响应
            val decryptedResponse = securityManager.decryptResponse(responseText)

            // The raw, undecrypted text is returned to the caller if recovery is not allowed or
            // fails.
            if (decryptedResponse == null) {
                Log.w(TAG, "Failed to decrypt response")
                AppLogManager.w(TAG, "Failed to decrypt response")

                // close() releases the first connection before the recursive send.
                if (allowRetry) {
                    // 解密失败，重建密钥并重试（仅一次）
                    response.close()
                    securityManager.clearKey()

                    val handshakeResult = runBlocking {
                        securityManager.performHandshake()
                    }

                    if (handshakeResult.success) {
                        val retryEncrypted = securityManager.encryptRequest(originalParams)
                        if (retryEncrypted != null) {
                            return proceedWithEncrypted(chain, originalRequest, retryEncrypted, originalParams, false)
                        }
                    }
                }
                return response.newBuilder()
                    .body(responseText.toResponseBody(responseBody.contentType()))
                    .build()
            }

            // 检查业务响应码 - 401 需要重新握手
            val code = (decryptedResponse["code"] as? Double)?.toInt()
            // The code arrives as a Double, for example 401.0, which toInt() turns into 401. A
            // second 401 on the resend, with allowRetry false, is simply passed through to the
            // caller.
            if (code == 401 && allowRetry) {
                Log.w(TAG, "Received 401, re-handshaking")
                AppLogManager.w(TAG, "Received 401, re-handshaking")
                response.close()
                securityManager.clearKey()

                // 清除旧密钥后重新握手
                runBlocking {
                    securityManager.performHandshake()
                }

                // 使用新密钥重新加密并发送请求（仅一次）
                val retryEncrypted = securityManager.encryptRequest(originalParams)
                    ?: throw IOException("Failed to encrypt request")
                return proceedWithEncrypted(chain, originalRequest, retryEncrypted, originalParams, false)
            }

            // 检查是否需要静默更新密钥 (_c=-1)
            val data = decryptedResponse["data"] as? Map<*, *>
            // The response is still decrypted with the current key, and the refresh only affects
            // later calls.
            val cookie = (data?.get("_c") as? Double)?.toInt()
            if (cookie == -1) {
                Log.d(TAG, "Server requested silent key refresh")
                // This is fire-and-forget; its errors never reach this response.
                GlobalScope.launch(Dispatchers.IO) {
                    securityManager.performHandshake(force = true)
                }
            }

            // 返回解密后的响应
            val decryptedJson = gson.toJson(decryptedResponse)
            // The content type becomes application/json. Numbers are written back from Doubles, so
            // 5 comes out as 5.0.
            return response.newBuilder()
                .body(decryptedJson.toResponseBody("application/json".toMediaType()))
                .build()
        }

        // Responses without a body skip decryption and all retry logic.
        return response
    }

    private fun proceedWithFailover(
        chain: Interceptor.Chain,
        request: Request
    ): Response {
        var lastError: IOException? = null
        // Collects every domain already tried, so nextBaseUrl can skip it; the loop ends when it
        // returns null.
        val tried = mutableSetOf<String>()

        while (true) {
            val domain = ApiDomainManager.nextBaseUrl(tried) ?: break
            tried.add(domain)
            val nextRequest = request.newBuilder()
                .url(ApiDomainManager.replaceBase(request.url.toString(), domain))
                .build()
            try {
                // The first response of any kind is returned, whatever its HTTP status; only an
                // IOException moves on to the next domain.
                return chain.proceed(nextRequest)
            } catch (e: IOException) {
                lastError = e
                AppLogManager.w(TAG, "IO fail ${nextRequest.url}: ${e.message}")
                ApiDomainManager.reportFailure(domain)
            }
        }
        // 没有可用域名时按原请求发送
        if (tried.isEmpty()) return chain.proceed(request.newBuilder().url(AppConfig.resolveUrl(request.url.toString())).build())
        // Reached only after every offered domain failed with an IOException; the last such error
        // is rethrown.
        ApiDomainManager.onActivePoolExhausted()
        throw lastError ?: IOException("all domains exhausted")
    }

    /**
     * 请求前密钥有效性预检，需要时同步完成握手
     */
    private fun ensureHandshake() {
        if (securityManager.needsHandshake()) {
            // Double-checked lock on this interceptor, so that concurrent requests cause one
            // handshake and the waiting threads then find the key ready.
            synchronized(this) {
                if (securityManager.needsHandshake()) {
                    runBlocking {
                        securityManager.performHandshake()
                    }
                }
            }
        }
    }
}
