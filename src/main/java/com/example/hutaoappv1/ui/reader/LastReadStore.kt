/*
 * Persists where the reader last stopped, in two preference files: one keyed per book, and one
 * holding only the latest chapter across all books. init must run first; until then every getter
 * returns an empty default and every writer does nothing. save writes both files and clears the
 * dismissed flag that dismiss sets and isDismissed reads.
 */
package com.example.hutaoappv1.ui.reader

import android.content.Context
import android.content.SharedPreferences

object LastReadStore {
    private const val PREF_NAME = "last_read_chapter"
    private const val GLOBAL_PREF = "last_read_global"
    private lateinit var prefs: SharedPreferences
    private lateinit var globalPrefs: SharedPreferences

    fun init(context: Context) {
        prefs = context.applicationContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        globalPrefs = context.applicationContext.getSharedPreferences(GLOBAL_PREF, Context.MODE_PRIVATE)
    }

    fun save(bookId: Int, articleId: Int, articleTitle: String, bookTitle: String, bookCover: String) {
        // Ids of zero or less are ignored, since 0 is also the default the getters return for "no
        // record".
        if (!::prefs.isInitialized || bookId <= 0 || articleId <= 0) return
        prefs.edit().putInt("art_$bookId", articleId).putString("art_title_$bookId", articleTitle)
            .putString("book_title_$bookId", bookTitle).putString("book_cover_$bookId", bookCover)
            .putLong("ts_$bookId", System.currentTimeMillis()).apply()
        // Each save overwrites the single global record and resets dismissed, so a dismissed
        // record shows again once any chapter is saved.
        globalPrefs.edit().putInt("book_id", bookId).putInt("article_id", articleId)
            .putString("article_title", articleTitle).putString("book_title", bookTitle)
            .putString("book_cover", bookCover).putLong("timestamp", System.currentTimeMillis())
            .putBoolean("dismissed", false).apply()
    }

    /**
     * Returns 0 when the book has no saved chapter or init has not run.
     */
    fun getArticleId(bookId: Int): Int {
        if (!::prefs.isInitialized) return 0
        return prefs.getInt("art_$bookId", 0)
    }

    fun getArticleTitle(bookId: Int): String {
        if (!::prefs.isInitialized) return ""
        return prefs.getString("art_title_$bookId", "") ?: ""
    }

    fun getGlobalLastRead(): GlobalLastRead? {
        if (!::globalPrefs.isInitialized) return null
        val bookId = globalPrefs.getInt("book_id", 0)
        // A missing or non-positive book id means nothing was saved or the record was cleared.
        if (bookId <= 0) return null
        return GlobalLastRead(
            bookId = bookId,
            articleId = globalPrefs.getInt("article_id", 0),
            articleTitle = globalPrefs.getString("article_title", "") ?: "",
            bookTitle = globalPrefs.getString("book_title", "") ?: "",
            bookCover = globalPrefs.getString("book_cover", "") ?: "",
            timestamp = globalPrefs.getLong("timestamp", 0)
        )
    }

    fun dismiss() {
        if (!::globalPrefs.isInitialized) return
        globalPrefs.edit().putBoolean("dismissed", true).apply()
    }

    fun isDismissed(): Boolean {
        if (!::globalPrefs.isInitialized) return false
        return globalPrefs.getBoolean("dismissed", false)
    }

    fun clearGlobal() {
        if (!::globalPrefs.isInitialized) return
        // Removes the global record and its dismissed flag; per-book entries in the other file
        // stay.
        globalPrefs.edit().clear().apply()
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
