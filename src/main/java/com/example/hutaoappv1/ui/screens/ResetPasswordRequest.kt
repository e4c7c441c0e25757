/*
 * Sends the caller's reset-password fields through resetPost on Dispatchers.IO, then hands
 * resetPost's result map back to the suspended caller unchanged.
 */
package com.example.hutaoappv1.ui.screens

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 发起重置密码请求
 */
suspend fun resetPasswordRequest(reqData: Map<String, String>): Map<String, Any?> = withContext(Dispatchers.IO) {  // 切换到IO线程处理网络请求
    // 发起POST请求
    val response = resetPost(
        "http://203.0.113.10:54726/api/app/an/a/api/resetpassword.php",
        reqData
    )
    response
}
