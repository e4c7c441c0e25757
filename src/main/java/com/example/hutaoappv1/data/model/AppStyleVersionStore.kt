/*
 * Holds the chosen style version in a StateFlow backed by private SharedPreferences. init must run
 * first, because it loads the stored value, and setVersion ignores calls made before it.
 */
package com.example.hutaoappv1.data.model

import android.content.SharedPreferences
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object AppStyleVersionStore {

    private const val PREF_NAME = "app_style_version_pref"
    const val STORAGE_KEY = "app.style.version"

    private val DEFAULT_VERSION = AppStyleVersion.V2

    /**
     * Starts at V2 so collectors get a value even before init runs.
     */
    private val _version = MutableStateFlow(DEFAULT_VERSION)
    val version: StateFlow<AppStyleVersion> = _version.asStateFlow()

    private lateinit var prefs: SharedPreferences

    fun init(context: android.content.Context) {
        prefs = context.applicationContext.getSharedPreferences(
            PREF_NAME,
            android.content.Context.MODE_PRIVATE
        )
        _version.value = readStoredVersion()
    }

    fun setVersion(value: AppStyleVersion) {
        if (!::prefs.isInitialized) return
        // Skips the write only when the value is unchanged and already stored, so a default that
        // was never saved still gets persisted.
        if (_version.value == value && prefs.contains(STORAGE_KEY)) return
        prefs.edit().putString(STORAGE_KEY, value.rawValue).apply()
        _version.value = value
    }

    fun currentVersion(): AppStyleVersion = _version.value

    private fun readStoredVersion(): AppStyleVersion {
        val raw = prefs.getString(STORAGE_KEY, null)
        // A missing or unrecognised string falls back to V2.
        return AppStyleVersion.entries.firstOrNull { it.rawValue == raw } ?: DEFAULT_VERSION
    }
}
