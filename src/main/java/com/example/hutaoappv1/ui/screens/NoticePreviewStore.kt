package com.example.hutaoappv1.ui.screens

import android.content.Context
import android.content.SharedPreferences

/**
 * Keeps the last [NoticePreviewEntry] of each notice type for the Messages notice rows, in a private
 * SharedPreferences file; init must run first.
 */
object NoticePreviewStore {
    private const val PREF_NAME = "notice_preview"

    private var prefs: SharedPreferences? = null

    fun init(context: Context) {
        prefs = context.applicationContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
    }

    /** The last notice of [noticeType] kept; empty before any. */
    fun get(noticeType: Int): NoticePreviewEntry {
        val p = prefs ?: return NoticePreviewEntry()
        return NoticePreviewEntry(p.getString("subtitle_$noticeType", "").orEmpty(), p.getString("time_$noticeType", "").orEmpty())
    }

    fun put(noticeType: Int, entry: NoticePreviewEntry) {
        prefs?.edit()?.putString("subtitle_$noticeType", entry.subtitle)?.putString("time_$noticeType", entry.time)?.apply()
    }
}
