/*
 * Runs a handshake through SecurityManager and logs the outcome. On failure it logs the error code
 * and message; on success it logs a stored-key note and rechecks needsHandshake, so the log shows
 * whether the handshake took effect. Loading is cleared in both cases.
 */
package com.example.hutaoappv1.ui.screens

import androidx.compose.runtime.MutableState
import com.example.hutaoappv1.security.SecurityManager

internal suspend fun runHandshakeCheck(
    securityManager: SecurityManager,
    logText: MutableState<String>,
    isLoading: MutableState<Boolean>
) {
    val result = securityManager.performHandshake()
    appendLog(logText, "握手结果 = ${if (result.success) "成功" else "失败"}")

    if (!result.success) {
        appendLog(logText, "错误码 = ${result.errorCode}")
        appendLog(logText, "错误信息 = ${result.errorMessage}")
    } else {
        appendLog(logText, "AES 密钥已存储")
        appendLog(logText, "是否需要握手 = ${securityManager.needsHandshake()}")
    }

    setLoading(isLoading, false)
}
