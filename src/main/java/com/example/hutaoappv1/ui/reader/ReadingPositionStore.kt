/*
 * Persists per-chapter reading positions in private SharedPreferences, keyed by book and article
 * id, and also records the most recently saved book and article. init must run first; until then
 * saves are silently dropped and getters return their defaults.
 */
package com.example.hutaoappv1.ui.reader

import android.content.Context
import android.content.SharedPreferences

object ReadingPositionStore {
    private const val PREF_NAME = "reading_positions"
    private lateinit var prefs: SharedPreferences

    fun init(context: Context) {
        prefs = context.applicationContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
    }

    fun save(bookId: Int, articleId: Int, charOffset: Int, progress: Float, scrollIndex: Int = -1, scrollPixelOffset: Int = 0) {
        if (!::prefs.isInitialized) return
        // commit writes synchronously, so all six values are stored together before save returns.
        prefs.edit()
            .putInt("last_book_id", bookId)
            .putInt("last_article_id", articleId)
            .putInt("pos_${bookId}_$articleId", charOffset)
            .putFloat("prog_${bookId}_$articleId", progress)
            .putInt("scroll_idx_${bookId}_$articleId", scrollIndex)
            .putInt("scroll_px_${bookId}_$articleId", scrollPixelOffset)
            .commit()
    }

    fun getCharOffset(bookId: Int, articleId: Int): Int {
        if (!::prefs.isInitialized) return 0
        return prefs.getInt("pos_${bookId}_$articleId", 0)
    }

    fun getProgress(bookId: Int, articleId: Int): Float {
        if (!::prefs.isInitialized) return 0f
        return prefs.getFloat("prog_${bookId}_$articleId", 0f)
    }

    fun getScrollIndex(bookId: Int, articleId: Int): Int {
        // -1 is the default for "no saved scroll index", matching save's default.
        if (!::prefs.isInitialized) return -1
        return prefs.getInt("scroll_idx_${bookId}_$articleId", -1)
    }

    fun getScrollPixelOffset(bookId: Int, articleId: Int): Int {
        if (!::prefs.isInitialized) return 0
        return prefs.getInt("scroll_px_${bookId}_$articleId", 0)
    }
}
