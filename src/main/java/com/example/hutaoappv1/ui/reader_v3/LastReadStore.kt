/*
 * Saves reading progress in two private SharedPreferences files. One keeps a record per book by
 * adding the book id to each key, and the other keeps a single global most-recent record. init
 * must run first; until then saves are ignored and reads return 0, empty strings or null. Each
 * save writes both files and resets the global dismissed flag.
 */
package com.example.hutaoappv1.ui.reader_v3

import android.content.Context
import android.content.SharedPreferences

object LastReadStore {
    private const val PREF_NAME = "last_read_chapter_v3"
    private const val GLOBAL_PREF = "last_read_global_v3"
    private var prefs: SharedPreferences? = null
    private var globalPrefs: SharedPreferences? = null

    fun init(context: Context) {
        prefs = context.applicationContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        globalPrefs = context.applicationContext.getSharedPreferences(GLOBAL_PREF, Context.MODE_PRIVATE)
    }

    fun save(bookId: Int, articleId: Int, articleTitle: String, bookTitle: String, bookCover: String) {
        val p = prefs ?: return
        // Non-positive ids are dropped, so 0 can mean "nothing stored" in the getters.
        if (bookId <= 0 || articleId <= 0) return
        p.edit()
            .putInt("art_$bookId", articleId)
            .putString("art_title_$bookId", articleTitle)
            .putString("book_title_$bookId", bookTitle)
            .putString("book_cover_$bookId", bookCover)
            .putLong("ts_$bookId", System.currentTimeMillis())
            .apply()

        // Cannot be null here because init assigns both preferences together and the prefs check
        // above passed.
        globalPrefs!!.edit()
            .putInt("book_id", bookId)
            .putInt("article_id", articleId)
            .putString("article_title", articleTitle)
            .putString("book_title", bookTitle)
            .putString("book_cover", bookCover)
            .putLong("timestamp", System.currentTimeMillis())
            .putBoolean("dismissed", false)
            .apply()
    }

    fun getArticleId(bookId: Int): Int = prefs?.getInt("art_$bookId", 0) ?: 0

    fun getArticleTitle(bookId: Int): String = prefs?.getString("art_title_$bookId", "") ?: ""

    fun getGlobalLastRead(): GlobalLastRead? {
        val p = globalPrefs ?: return null
        val bookId = p.getInt("book_id", 0)
        // A missing or non-positive stored book id gives null; the dismissed flag is not checked
        // here, so callers use isDismissed separately.
        if (bookId <= 0) return null
        return GlobalLastRead(
            bookId = bookId,
            articleId = p.getInt("article_id", 0),
            articleTitle = p.getString("article_title", "") ?: "",
            bookTitle = p.getString("book_title", "") ?: "",
            bookCover = p.getString("book_cover", "") ?: "",
            timestamp = p.getLong("timestamp", 0)
        )
    }

    fun dismiss() {
        globalPrefs?.edit()?.putBoolean("dismissed", true)?.apply()
    }

    fun isDismissed(): Boolean = globalPrefs?.getBoolean("dismissed", false) ?: false

    fun clearGlobal() {
        // This also removes the dismissed flag, so getGlobalLastRead returns null until the next
        // save.
        globalPrefs?.edit()?.clear()?.apply()
    }

    data class GlobalLastRead(
        val bookId: Int,
        val articleId: Int,
        val articleTitle: String,
        val bookTitle: String,
        val bookCover: String,
        val timestamp: Long
    )
}
