/*
 * Remembers, per book id, whether the book is on the bookshelf, in shared preferences under the
 * key shelf_ followed by the id.
 */
package com.example.hutaoappv1.ui.reader_v2

import android.content.Context
import android.content.SharedPreferences

object BookshelfStatusStore {
    private const val PREF_NAME = "bookshelf_status"
    /**
     * Stays null until init runs; until then save and remove do nothing and get returns null.
     */
    private var prefs: SharedPreferences? = null

    fun init(context: Context) {
        prefs = context.applicationContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
    }

    fun save(bookId: Int, isInBookshelf: Boolean) {
        prefs?.edit()?.putBoolean("shelf_$bookId", isInBookshelf)?.apply()
    }

    fun get(bookId: Int): Boolean? {
        val p = prefs ?: return null
        val key = "shelf_$bookId"
        if (!p.contains(key)) return null
        return p.getBoolean(key, false)
    }

    fun remove(bookId: Int) {
        prefs?.edit()?.remove("shelf_$bookId")?.apply()
    }
}
