/*
 * Stores per-book, per-article reading positions in SharedPreferences under keys built from the
 * book and article IDs, along with the last opened book and article. Call init before anything
 * else. Until then, save writes nothing and the getters return their defaults: offset 0, progress
 * 0, scroll index -1 and pixel offset 0.
 */
package com.example.hutaoappv1.ui.reader_v3

import android.content.Context
import android.content.SharedPreferences

object ReadingPositionStore {
    private const val PREF_NAME = "reading_positions_v3"
    private var prefs: SharedPreferences? = null

    fun init(context: Context) {
        prefs = context.applicationContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
    }

    fun save(bookId: Int, articleId: Int, charOffset: Int, progress: Float, scrollIndex: Int = -1, scrollPixelOffset: Int = 0) {
        // All six values go into one edit, and commit writes them synchronously, blocking until
        // the write finishes.
        prefs?.edit()
            ?.putInt("last_book_id", bookId)
            ?.putInt("last_article_id", articleId)
            ?.putInt("pos_${bookId}_${articleId}", charOffset)
            ?.putFloat("prog_${bookId}_${articleId}", progress)
            ?.putInt("scroll_idx_${bookId}_${articleId}", scrollIndex)
            ?.putInt("scroll_px_${bookId}_${articleId}", scrollPixelOffset)
            ?.commit()
    }

    fun getCharOffset(bookId: Int, articleId: Int): Int =
        prefs?.getInt("pos_${bookId}_${articleId}", 0) ?: 0

    fun getProgress(bookId: Int, articleId: Int): Float =
        prefs?.getFloat("prog_${bookId}_${articleId}", 0f) ?: 0f

    fun getScrollIndex(bookId: Int, articleId: Int): Int =
        prefs?.getInt("scroll_idx_${bookId}_${articleId}", -1) ?: -1

    fun getScrollPixelOffset(bookId: Int, articleId: Int): Int =
        prefs?.getInt("scroll_px_${bookId}_${articleId}", 0) ?: 0
}
