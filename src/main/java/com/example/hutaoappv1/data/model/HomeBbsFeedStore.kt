/*
 * Caches the latest home feed as JSON in private SharedPreferences. init must run first; until
 * then, loads return null and updates do nothing.
 */
package com.example.hutaoappv1.data.model

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.Gson

object HomeBbsFeedStore {

    private const val PREF_NAME = "home_bbs_feed_pref"
    private const val KEY_CACHED_FEED = "cached_home_bbs_feed"

    private lateinit var prefs: SharedPreferences
    private val gson = Gson()

    fun init(context: Context) {
        prefs = context.applicationContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
    }

    fun loadCachedFeed(): HomeBbsFeed? {
        if (!::prefs.isInitialized) return null
        // A missing key becomes blank and so yields null.
        val raw = prefs.getString(KEY_CACHED_FEED, null) ?: ""
        if (raw.isBlank()) return null
        // Stored JSON that fails to parse yields null instead of throwing.
        return runCatching {
            gson.fromJson(raw, HomeBbsFeed::class.java)
        }.getOrNull()
    }

    fun updateCachedFeedIfChanged(feed: HomeBbsFeed) {
        if (!::prefs.isInitialized) return
        val cached = loadCachedFeed()
        // Data-class equality compares both sections and both lists, so an identical feed skips
        // the write.
        if (feed == cached) return
        prefs.edit().putString(KEY_CACHED_FEED, gson.toJson(feed)).apply()
    }
}
