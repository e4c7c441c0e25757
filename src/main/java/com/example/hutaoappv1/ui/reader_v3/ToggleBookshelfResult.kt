/*
 * Sends a bookshelf operation and returns a triple of success, message and bookshelf state.
 */
package com.example.hutaoappv1.ui.reader_v3

import com.example.hutaoappv1.config.AppConfig
import com.example.hutaoappv1.data.model.UserSession

suspend fun ReaderViewModel.toggleBookshelfResult(bookId: Int, articleId: Int, operateType: Int): Triple<Boolean, String, Boolean> {
    val result = articlePost("http://203.0.113.10:54726/api/app/an/a/api/bookshelf_operate.php", mapOf(
        "token" to UserSession.token, "merchant_id" to AppConfig.MERCHANT_ID,
        "site_id" to AppConfig.SITE_ID, "book_id" to bookId,
        "article_id" to articleId, "operate_type" to operateType))
        ?: return Triple(false, "网络错误", isInBookshelf)
    val code = (result["code"] as? Double)?.toInt() ?: -1
    val msg = (result["message"] as? String) ?: "操作失败"
    return if (code == 0) {
        val data = result["data"] as? Map<*, *>
        // Only an is_in_bookshelf equal to 1 counts as on the shelf, so missing data gives false
        // even when the code is 0.
        val isIn = (data?.get("is_in_bookshelf") as? Double)?.toInt() == 1
        Triple(true, msg, isIn)
    } else Triple(false, msg, isInBookshelf)
}
