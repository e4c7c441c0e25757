/*
 * Sends free-form content to the parse endpoint and turns the returned data map into a result with
 * parseDataToResult. Login is required first; the request carries the token, merchant and site
 * ids, channel_id 9 and the content. A null from securePost stays null, a nonzero code or absent
 * data becomes an ERROR result, and an exception yields an ERROR whose message includes the
 * exception text.
 */
package com.example.hutaoappv1.ui.screens

import com.example.hutaoappv1.config.AppConfig
import com.example.hutaoappv1.data.model.ParseResult
import com.example.hutaoappv1.data.model.ParseResultType
import com.example.hutaoappv1.data.model.UserSession

internal suspend fun ParseViewModel.parseContentRequest(content: String): ParseResult? {
    return try {
        if (!UserSession.isLoggedIn) return ParseResult(ParseResultType.ERROR, errorMessage = "请先登录")
        val params = mutableMapOf<String, Any>(
            "token" to UserSession.token, "merchant_id" to AppConfig.MERCHANT_ID,
            "site_id" to AppConfig.SITE_ID, "channel_id" to 9, "content" to content
        )
        val resp = securePost("http://203.0.113.10:54726/api/app/an/a/api/parse.php", params, 50, "fetchParse") ?: return null
        val code = (resp["code"] as? Double)?.toInt() ?: -1
        if (code != 0) {
            val msg = resp["message"] as? String ?: "解析失败"
            return ParseResult(ParseResultType.ERROR, errorMessage = msg)
        }
        @Suppress("UNCHECKED_CAST") val data = resp["data"] as? Map<String, Any> ?: return ParseResult(ParseResultType.ERROR, errorMessage = "无返回数据")
        parseDataToResult(data)
    } catch (e: Exception) { ParseResult(ParseResultType.ERROR, errorMessage = "解析异常: ${e.message}") }
}
