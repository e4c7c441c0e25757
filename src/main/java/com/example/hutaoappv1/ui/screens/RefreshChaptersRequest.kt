/*
 * Asks the server to refresh a book's chapter list and returns the toast text together with the
 * number of chapters added. No login check is made, and securePost gets its default timeout. A
 * nonzero code yields the server message, or a fallback text, with a count of 0; an exception is
 * logged and returns null.
 */
package com.example.hutaoappv1.ui.screens

import com.example.hutaoappv1.config.AppConfig
import com.example.hutaoappv1.data.model.UserSession

suspend fun ParseViewModel.refreshChaptersRequest(bookId: Long): Pair<String, Int>? {
    return try {
        val params = mapOf(
            "token" to UserSession.token,
            "merchant_id" to AppConfig.MERCHANT_ID,
            "site_id" to AppConfig.SITE_ID,
            "book_id" to bookId
        )
        val resp = securePost("http://203.0.113.10:54726/api/app/an/a/api/refresh_chapters.php", params, logTag = "refreshChapters") ?: return null
        val code = (resp["code"] as? Double)?.toInt() ?: -1
        val message = resp["message"] as? String ?: "刷新失败"
        if (code == 0) {
            @Suppress("UNCHECKED_CAST")
            val data = resp["data"] as? Map<String, Any>
            // For example, added_chapter_count 3.0 gives 3 and a toast naming 3 new chapters,
            // while absent data or an absent count gives 0 and the no-new-chapters text.
            val added = (data?.get("added_chapter_count") as? Double)?.toInt() ?: 0
            val toast = if (added > 0) "刷新成功，新增${added}章" else "刷新成功，暂无新章节"
            Pair(toast, added)
        } else {
            Pair(message, 0)
        }
    } catch (e: Exception) {
        com.example.hutaoappv1.security.SecurityManager.devLog("refreshChapters error: ${e.message}")
        null
    }
}
