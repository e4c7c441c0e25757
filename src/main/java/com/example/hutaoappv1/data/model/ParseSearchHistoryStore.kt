/*
 * Keeps a newest-first list of parse inputs for each user, stored as JSON in SharedPreferences and
 * capped at 200 entries. Call init first; until then load returns empty and record, remove and
 * clear write nothing. Every call re-reads the key built from the current uid, so a user change
 * switches lists.
 */
package com.example.hutaoappv1.data.model

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

object ParseSearchHistoryStore {
    private const val PREF_NAME = "parse_search_history"
    private const val MAX_COUNT = 200
    private var prefs: SharedPreferences? = null
    private val gson = Gson()

    fun init(context: Context) {
        prefs = context.applicationContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
    }

    // 按当前用户区分历史记录，未登录时归入匿名
    private fun scope(): String {
        val uid = UserSession.userInfo.uid.trim()
        return uid.ifEmpty { "anonymous" }
    }

    private fun storageKey(): String = "history_${scope()}"

    fun load(): List<ParseSearchHistoryEntry> {
        // An uninitialised store or a missing key gives an empty list; malformed JSON is caught
        // below and also gives empty.
        val raw = prefs?.getString(storageKey(), null) ?: return emptyList()
        return try {
            val type = object : TypeToken<List<ParseSearchHistoryEntry>>() {}.type
            gson.fromJson<List<ParseSearchHistoryEntry>>(raw, type) ?: emptyList()
        } catch (e: Exception) {
            emptyList()
        }
    }

    private fun save(list: List<ParseSearchHistoryEntry>) {
        prefs?.edit()?.putString(storageKey(), gson.toJson(list.take(MAX_COUNT)))?.apply()
    }

    fun clear() {
        prefs?.edit()?.remove(storageKey())?.apply()
    }

    fun record(rawContent: String): List<ParseSearchHistoryEntry> {
        val text = rawContent.trim()
        if (text.isEmpty() || prefs == null) return load()
        // Drops any earlier entry with the same text, ignoring case, so entering it again moves it
        // to the front.
        val existing = load().filterNot { it.text.equals(text, ignoreCase = true) }
        val entry = ParseSearchHistoryEntry(text, isURLLike(text), System.currentTimeMillis() / 1000)
        val updated = (listOf(entry) + existing).take(MAX_COUNT)
        save(updated)
        return updated
    }

    fun remove(entry: ParseSearchHistoryEntry): List<ParseSearchHistoryEntry> {
        // Matches the text exactly, with case, unlike the case-insensitive check in record.
        val updated = load().filterNot { it.text == entry.text }
        save(updated)
        return updated
    }

    fun isURLLike(text: String): Boolean {
        val value = text.trim().lowercase()
        if (value.isEmpty()) return false
        // For example, "abc.com/x" matches the dot, letters and slash pattern, but "abc.com" alone
        // does not.
        return value.contains("http://") || value.contains("https://") ||
            value.contains("www.") || Regex("""\.[a-z]{2,}/""").containsMatchIn(value)
    }
}
