/*
 * Sends verification-code request data through resetPost on Dispatchers.IO; unlike the reset call,
 * the map's values may be null or non-strings.
 */
package com.example.hutaoappv1.ui.screens

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 发送验证码
 */
suspend fun sendCodeRequest( data: Map<String, Any?>): Map<String, Any?> = withContext(Dispatchers.IO) {
    // 发起POST请求
    val response = resetPost(
        "http://203.0.113.10:54726/api/app/an/a/api/sendemail.php",
        data
    )
    response

}
