/*
 * Keeps the home hot-search visibility and style as observable state saved in SharedPreferences,
 * and caches the last hot-search keyword list as JSON. init must run first, because it sets prefs.
 * Until then the setters do nothing and loadCachedKeywords returns an empty list, while the flows
 * keep their defaults of visible and LIST. Keywords are trimmed and blank ones dropped both when
 * loading and when saving, so the change check compares lists in the same form.
 */
package com.example.hutaoappv1.data.model

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object HomeHotSearchStore {
    private const val PREF_NAME = "home_hot_search_pref"
    private const val KEY_VISIBLE = "hot_search_visible"
    private const val KEY_STYLE = "hot_search_style"
    private const val KEY_CACHED_KEYWORDS = "cached_hot_search_keywords"

    private val gson = Gson()
    private var prefs: SharedPreferences? = null

    private val _visible = MutableStateFlow(true)
    val visible: StateFlow<Boolean> = _visible.asStateFlow()

    private val _style = MutableStateFlow(HomeHotSearchStyle.LIST)
    val style: StateFlow<HomeHotSearchStyle> = _style.asStateFlow()

    fun init(context: Context) {
        val pref = context.applicationContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        prefs = pref
        _visible.value = pref.getBoolean(KEY_VISIBLE, true)
        // If the stored name is missing or matches no entry, firstOrNull yields null and the style
        // falls back to LIST instead of throwing.
        _style.value = pref.getString(KEY_STYLE, null)
            ?.let { styleName -> HomeHotSearchStyle.entries.firstOrNull { it.name == styleName } }
            ?: HomeHotSearchStyle.LIST
    }

    fun setVisible(value: Boolean) {
        val pref = prefs ?: return
        // The preference is written first, using apply, which saves asynchronously. Only then does
        // the flow publish the new value.
        pref.edit().putBoolean(KEY_VISIBLE, value).apply()
        _visible.value = value
    }

    fun setStyle(value: HomeHotSearchStyle) {
        val pref = prefs ?: return
        pref.edit().putString(KEY_STYLE, value.name).apply()
        _style.value = value
    }

    fun loadCachedKeywords(): List<String> {
        val pref = prefs ?: return emptyList()
        val json = pref.getString(KEY_CACHED_KEYWORDS, null).orEmpty()
        if (json.isBlank()) return emptyList()
        // Malformed JSON, or JSON that does not decode as a list of strings, is caught here and
        // read as an empty cache.
        return runCatching {
            val type = object : TypeToken<List<String>>() {}.type
            val keywords: List<String> = gson.fromJson(json, type) ?: emptyList()
            keywords
                .map { keyword -> keyword.trim() }
                .filter { keyword -> keyword.isNotBlank() }
        }.getOrElse { emptyList() }
    }

    fun updateCachedKeywordsIfChanged(keywords: List<String>) {
        val pref = prefs ?: return
        val normalized = keywords
            .map { keyword -> keyword.trim() }
            .filter { keyword -> keyword.isNotBlank() }
        // For example, input [" a ", ""] normalizes to ["a"]. If ["a"] is already stored, nothing
        // is written.
        val old = loadCachedKeywords()
        if (normalized != old) {
            pref.edit().putString(KEY_CACHED_KEYWORDS, gson.toJson(normalized)).apply()
        }
    }
}
