/*
 * Fetches one book's details and chapter list for the logged-in user and turns the loosely typed
 * response map into a BookDetail. It posts the session token, merchant and site ids and the book
 * id through securePost, and accepts only a response whose code is 0. It then reads each field
 * with safe casts and defaults. A logged-out session, a failed post, a bad code or any exception
 * yields null, and exceptions are first logged through SecurityManager.devLog.
 */
package com.example.hutaoappv1.ui.screens

import com.example.hutaoappv1.config.AppConfig
import com.example.hutaoappv1.data.model.BookDetail
import com.example.hutaoappv1.data.model.ChapterInfo
import com.example.hutaoappv1.data.model.UserSession
import com.example.hutaoappv1.security.SecurityManager

suspend fun ParseViewModel.requestBookDetail(bookId: Long): BookDetail? {
    try {
        if (!UserSession.isLoggedIn) return null
        val bodyData = mapOf(
            "token" to UserSession.token,
            "merchant_id" to AppConfig.MERCHANT_ID,
            "site_id" to AppConfig.SITE_ID,
            "book_id" to bookId
        )
        val response = securePost(
            url = "http://203.0.113.10:54726/api/app/an/a/api/get_book.php",
            params = bodyData,
            timeoutSec = 60,
            logTag = "fetchBookDetail"
        ) ?: return null
        // Numeric fields are read as Double, so a code of 0.0 becomes 0. A missing or non-numeric
        // code is null and is rejected like any nonzero code.
        val code = (response["code"] as? Double)?.toInt()
        if (code != 0) return null
        val data = response["data"] as? Map<*, *> ?: return null
        val bookInfo = data["bookinfo"] as? Map<*, *>
        val chapters = data["chapters"] as? List<*>
        // Book fields may sit either in "bookinfo" or directly in "data"
        val actualInfo = bookInfo ?: data
        // Chapters are taken from data first, then from the info map. If neither has them, the
        // book has an empty chapter list rather than failing.
        val actualChapters = chapters ?: (actualInfo["chapters"] as? List<*>) ?: emptyList<Any>()
        val chapterList = actualChapters.map {
            // An entry that is not a map throws here, and the catch turns that into a null result
            // for the whole book.
            val ch = it as Map<*, *>
            ChapterInfo(
                articleId = (ch["article_id"] as? Double)?.toLong() ?: 0L,
                articleSort = (ch["article_sort"] as? Double)?.toInt() ?: 0,
                articleTitle = ch["article_title"] as? String ?: "",
                authorName = ch["author_name"] as? String,
                authorAvatar = ch["author_avatar"] as? String
            )
        }
        // The book id falls back from the info map to data and then to the requested bookId.
        // articleNum falls back to the parsed chapter count, so 12 chapters with no article_num
        // gives 12.
        return BookDetail(
            bookId = (actualInfo["book_id"] as? Double)?.toLong()
                ?: (data["book_id"] as? Double)?.toLong()
                ?: bookId,
            bookTitle = actualInfo["book_title"] as? String ?: "",
            bookAbstract = actualInfo["book_abstract"] as? String ?: "",
            bookCover = actualInfo["book_cover"] as? String ?: "",
            authorName = actualInfo["author_name"] as? String ?: "",
            authorAvatar = actualInfo["author_avatar"] as? String ?: "",
            articleNum = (actualInfo["article_num"] as? Double)?.toInt() ?: chapterList.size,
            sucstatus = actualInfo["sucstatus"] as? String ?: "",
            categories = (actualInfo["categories"] as? List<*>)?.filterIsInstance<String>() ?: emptyList(),
            chapters = chapterList,
            isInBookshelf = (actualInfo["is_in_bookshelf"] as? Double)?.toInt()
                ?: (data["is_in_bookshelf"] as? Double)?.toInt() ?: 0
        )
    } catch (e: Exception) {
        SecurityManager.devLog("fetchBookDetail error: ${e.message}")
        return null
    }
}
