/*
 * Sends one encrypted user-info request from start to finish. It handshakes first if needed,
 * encrypts the token with the merchant and site ids, and POSTs the payload off the main thread. It
 * then decrypts the reply and logs it as JSON. Every exit path, success or failure, sets isLoading
 * to false, and the function never sets it true.
 */
package com.example.hutaoappv1.ui.screens

import androidx.compose.runtime.MutableState
import com.example.hutaoappv1.config.AppConfig
import com.example.hutaoappv1.security.SecurityManager
import com.google.gson.Gson
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun runSecurityTest(
    securityManager: SecurityManager,
    gson: Gson,
    logText: MutableState<String>,
    isLoading: MutableState<Boolean>,
    token: MutableState<String>
) {
    // 必要时先握手
    if (securityManager.needsHandshake()) {
        logMessage(logText, "正在重新握手...")
        val result = securityManager.performHandshake()
        if (!result.success) {
            logMessage(logText, "握手失败: ${result.errorMessage}")
            setLoading(isLoading, false)
            // A failed handshake returns before anything is encrypted, so no request is sent.
            return
        }
    }

    // 业务参数
    val params = mapOf(
        "token" to token.value,
        "merchant_id" to AppConfig.MERCHANT_ID,
        "site_id" to AppConfig.SITE_ID
    )

    val payload = securityManager.encryptRequest(params)
    if (payload == null) {
        logMessage(logText, "失败: 加密返回 null")
        setLoading(isLoading, false)
        return
    }

    val url = "http://203.0.113.10:54726/api/app/an/a/api/get_user_info.php"
    logMessage(logText, "POST $url")

    // Only the network call runs on the IO dispatcher; encryption and decryption stay on the
    // caller's context.
    val encryptedResponse = withContext(Dispatchers.IO) {
        sendEncryptedPostRequest(
            endpoint = url,
            payload = payload
        )
    }

    if (encryptedResponse == null) {
        logMessage(logText, "失败: 网络请求错误")
        setLoading(isLoading, false)
        return
    }

    val decrypted = securityManager.decryptResponse(encryptedResponse)
    if (decrypted == null) {
        logMessage(logText, "失败: 解密返回 null")
        // Logs at most the first 200 characters of the raw response.
        logMessage(logText, "原始响应: ${encryptedResponse.take(200)}")
        setLoading(isLoading, false)
        return
    }

    // Gson turns the decrypted object back into JSON text for the log.
    logMessage(logText, "解密结果:\n${gson.toJson(decrypted)}")
    setLoading(isLoading, false)
}
