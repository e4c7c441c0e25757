/*
 * Sends an encrypted bookshelf operation and turns the reply into a success flag, a message and
 * the resulting in-shelf state. The caller's MutableState is only read, to echo its current value
 * back on failure, never written here.
 */
package com.example.hutaoappv1.ui.screens

import androidx.compose.runtime.MutableState

import com.example.hutaoappv1.config.AppConfig
import com.example.hutaoappv1.data.model.UserSession
import com.example.hutaoappv1.security.SecureRequestHelper

internal fun toggleBookshelfResult(
    bookId: Long,
    firstArticleId: Int,
    operateType: Int,
    isInBookshelf: MutableState<Boolean>
): Triple<Boolean, String, Boolean> {
    // Blocks the calling thread, so callers must run this off the main thread; a null reply is
    // reported as a network error with the state unchanged.
    val result = SecureRequestHelper.postEncryptedBlocking(
        url = "http://203.0.113.10:54726/api/app/an/a/api/bookshelf_operate.php",
        params = mapOf(
            "token" to UserSession.token,
            "merchant_id" to AppConfig.MERCHANT_ID,
            "site_id" to AppConfig.SITE_ID,
            "book_id" to bookId.toInt(),
            "article_id" to firstArticleId,
            "operate_type" to operateType
        ),
        options = SecureRequestHelper.Options(logTag = "bookDetailBookshelf")
    )
        ?: return Triple(false, "网络错误", isInBookshelf.value)
    // Numbers in the parsed reply arrive as Double, so they are cast and truncated; a missing or
    // non-numeric code becomes -1 and counts as failure.
    val code = (result["code"] as? Double)?.toInt() ?: -1
    val message = result["message"] as? String ?: "操作失败"
    if (code != 0) return Triple(false, message, isInBookshelf.value)
    val resultData = result["data"] as? Map<*, *>
    // Only a value of exactly 1 gives true: for example 1.0 gives true, while 0.0, a missing field
    // or a missing data map gives false.
    val nextState = (resultData?.get("is_in_bookshelf") as? Double)?.toInt() == 1
    return Triple(true, message, nextState)
}
