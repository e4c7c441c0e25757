/*
 * Keeps the reader's last-read position in two SharedPreferences stores. One is keyed per book by
 * adding the book id to each key, and the other is a single global slot for the most recent book
 * read anywhere. init must run first; until then every getter returns its empty default and every
 * write is skipped. save writes both stores and resets the dismissed flag, so dismiss only hides
 * the global entry until the next save.
 */
package com.example.hutaoappv1.ui.reader_v2

import android.content.Context
import android.content.SharedPreferences

object LastReadStore {
    private const val PREF_NAME = "last_read_chapter"
    private const val GLOBAL_PREF = "last_read_global"
    private var prefs: SharedPreferences? = null
    private var globalPrefs: SharedPreferences? = null

    data class GlobalLastRead(
        val bookId: Int,
        val articleId: Int,
        val articleTitle: String,
        val bookTitle: String,
        val bookCover: String,
        val timestamp: Long
    )

    fun init(context: Context) {
        prefs = context.applicationContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        globalPrefs = context.applicationContext.getSharedPreferences(GLOBAL_PREF, Context.MODE_PRIVATE)
    }

    fun save(bookId: Int, articleId: Int, articleTitle: String, bookTitle: String, bookCover: String) {
        // Non-positive ids are rejected, which lets 0 mean "nothing saved" in the getters.
        if (prefs == null || bookId <= 0 || articleId <= 0) return
        // Each key gets the book id as a suffix, so book 12 stores its chapter under art_12 and
        // never overwrites another book's entry.
        prefs!!.edit()
            .putInt("art_$bookId", articleId)
            .putString("art_title_$bookId", articleTitle)
            .putString("book_title_$bookId", bookTitle)
            .putString("book_cover_$bookId", bookCover)
            .putLong("ts_$bookId", System.currentTimeMillis())
            .apply()

        // Also save to global last-read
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

    /**
     * Returns 0 if this book has no saved chapter or init has not run.
     */
    fun getArticleId(bookId: Int): Int {
        if (prefs == null) return 0
        return prefs!!.getInt("art_$bookId", 0)
    }

    fun getArticleTitle(bookId: Int): String {
        if (prefs == null) return ""
        return prefs!!.getString("art_title_$bookId", "") ?: ""
    }

    fun getGlobalLastRead(): GlobalLastRead? {
        if (globalPrefs == null) return null
        val bookId = globalPrefs!!.getInt("book_id", 0)
        // A book id of 0 means nothing was saved since the last clear. Dismissal is not checked
        // here; callers ask isDismissed separately.
        if (bookId <= 0) return null
        return GlobalLastRead(
            bookId = bookId,
            articleId = globalPrefs!!.getInt("article_id", 0),
            articleTitle = globalPrefs!!.getString("article_title", "") ?: "",
            bookTitle = globalPrefs!!.getString("book_title", "") ?: "",
            bookCover = globalPrefs!!.getString("book_cover", "") ?: "",
            timestamp = globalPrefs!!.getLong("timestamp", 0)
        )
    }

    fun dismiss() {
        if (globalPrefs == null) return
        globalPrefs!!.edit().putBoolean("dismissed", true).apply()
    }

    fun isDismissed(): Boolean {
        if (globalPrefs == null) return false
        return globalPrefs!!.getBoolean("dismissed", false)
    }

    /**
     * clear also removes the dismissed flag, so isDismissed reads false afterwards.
     */
    fun clearGlobal() {
        if (globalPrefs == null) return
        globalPrefs!!.edit().clear().apply()
    }
}
