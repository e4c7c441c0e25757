/*
 * Logs a user in through a fixed pipeline: handshake if needsHandshake reports true, build and
 * encrypt the credentials, POST them, decrypt the reply, then save the token when code is 0. Each
 * stage writes progress to logText. Every early return clears isLoading first, and so does the
 * normal end, so the caller's spinner stops on any outcome.
 */
package com.example.hutaoappv1.ui.screens

import androidx.compose.runtime.MutableState
import com.example.hutaoappv1.config.AppConfig
import com.example.hutaoappv1.security.SecurityManager
import com.google.gson.Gson
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun runLogin(
    securityManager: SecurityManager,
    gson: Gson,
    logText: MutableState<String>,
    isLoading: MutableState<Boolean>,
    username: MutableState<String>,
    password: MutableState<String>,
    token: MutableState<String>
) {
    // A failed handshake returns here, before any credentials are encrypted or sent.
    if (securityManager.needsHandshake()) {
        appendLog(logText, "无密钥，先执行握手...")
        val handshakeResult = securityManager.performHandshake()
        if (!handshakeResult.success) {
            appendLog(logText, "握手失败: ${handshakeResult.errorMessage}")
            setLoading(isLoading, false)
            return
        }
        appendLog(logText, "握手成功")
    }

    val loginData = mapOf(
        "username" to usernameValue(username),
        "password" to passwordValue(password),
        "merchant_id" to AppConfig.MERCHANT_ID,
        "site_id" to AppConfig.SITE_ID,
        "device_name" to securityManager.getDeviceName(),
        "app_version" to AppConfig.APP_VERSION
    )

    appendLog(logText, "正在加密请求...")
    val encrypted = securityManager.encryptRequest(loginData)

    if (encrypted == null) {
        appendLog(logText, "失败: 加密返回 null")
        setLoading(isLoading, false)
        return
    }

    appendLog(logText, "加密后长度: ${encrypted.length} 字符")
    appendLog(logText, "POST http://203.0.113.10:54726/api/app/an/a/api/login.php")

    // Only the POST runs on the IO dispatcher; the rest of the function stays on the caller's
    // context.
    val response = withContext(Dispatchers.IO) {
        doPost("http://203.0.113.10:54726/api/app/an/a/api/login.php", encrypted)
    }
    if (response == null) {
        appendLog(logText, "失败: 网络请求错误")
        setLoading(isLoading, false)
        return
    }

    appendLog(logText, "响应长度: ${response.length} 字符")

    val decrypted = securityManager.decryptResponse(response)
    if (decrypted == null) {
        appendLog(logText, "失败: 解密返回 null")
        // Only the first 200 characters of the undecryptable reply are logged, so a large body
        // does not flood the log.
        appendLog(logText, "原始响应: ${response.take(200)}")
        setLoading(isLoading, false)
        return
    }

    appendLog(logText, "解密结果:\n${gson.toJson(decrypted)}")

    // Gson parses JSON numbers as Double
    val code = (decrypted["code"] as? Double)?.toInt()
    if (code == 0) {
        val dataMap = decrypted["data"] as? Map<*, *>
        val savedToken = dataMap?.get("token") as? String
        // If data or token is absent or not a string, token is left as it was, yet loading still
        // ends below.
        if (savedToken != null) {
            setToken(token, savedToken)
            // Only the first 16 characters of the token go to the log.
            appendLog(logText, "\nToken 已保存: ${savedToken.take(16)}...")
        }
    }

    setLoading(isLoading, false)
}
