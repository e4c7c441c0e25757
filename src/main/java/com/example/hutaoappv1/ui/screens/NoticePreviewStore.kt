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
}
