/*
 * Sends a bookshelf operation for a book and returns success, the server message and whether the
 * book is now on the shelf. On any failure the third value is the view model's current
 * isInBookshelf.
 */
package com.example.hutaoappv1.ui.reader_v2

import com.example.hutaoappv1.config.AppConfig
import com.example.hutaoappv1.data.model.UserSession

suspend fun ReaderViewModel.toggleBookshelfResult(bookId: Int, articleId: Int, operateType: Int): Triple<Boolean, String, Boolean> {
    val params = mapOf(
        "token" to UserSession.token,
        "merchant_id" to AppConfig.MERCHANT_ID,
        "site_id" to AppConfig.SITE_ID,
        "book_id" to bookId,
        "article_id" to articleId,
        "operate_type" to operateType
    )
    val json = articlePost("http://203.0.113.10:54726/api/app/an/a/api/bookshelf_operate.php", params) ?: return Triple(false, "网络错误", isInBookshelf)
    val code = (json["code"] as? Double)?.toInt() ?: -1
    val message = json["message"] as? String ?: "操作失败"
    return if (code == 0) {
        val data = json["data"] as? Map<*, *> ?: emptyMap<String, Any?>()
        // Only a flag of 1 means on the shelf; a missing flag reads as 0.
        val inShelf = (data["is_in_bookshelf"] as? Double)?.toInt() ?: 0
        Triple(true, message, inShelf == 1)
    } else Triple(false, message, isInBookshelf)
}
