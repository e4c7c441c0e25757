/*
 * Persists whether each book is on the shelf in a private preferences file keyed by book id. init
 * must run first; until then save and remove do nothing and get returns null.
 */
package com.example.hutaoappv1.ui.reader_v3

import android.content.Context
import android.content.SharedPreferences

/**
 * 简单的书籍加架状态存储
 */
object BookshelfStatusStore {
    private const val PREF_NAME = "bookshelf_status_v3"

    private var prefs: SharedPreferences? = null

    fun init(context: Context) {
        prefs = context.applicationContext
            .getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
    }

    fun save(bookId: Int, isInBookshelf: Boolean) {
        prefs?.edit()?.putBoolean("shelf_$bookId", isInBookshelf)?.apply()
    }

    fun get(bookId: Int): Boolean? {
        // Returning null keeps an unknown book separate from one stored as not on the shelf.
        val p = prefs ?: return null
        return if (p.contains("shelf_$bookId")) {
            p.getBoolean("shelf_$bookId", false)
        } else {
            null // 未知
        }
    }

    fun remove(bookId: Int) {
        prefs?.edit()?.remove("shelf_$bookId")?.apply()
    }
}
