/*
 * Keeps the theme mode in a StateFlow that the theme observes, and mirrors it to
 * SharedPreferences. init loads the stored mode into the flow. setMode updates the flow at once,
 * and it writes to storage only after init has run.
 */
package com.example.hutaoappv1.ui.theme

import android.content.Context
import android.content.SharedPreferences
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

enum class AppThemeMode { SYSTEM, LIGHT, DARK }

/**
 * Holds the chosen theme mode and persists it in SharedPreferences.
 */
object AppThemeModeStore {

    private const val PREF_NAME = "app_theme_mode_pref"
    private const val KEY_MODE = "theme_mode"

    private val _mode = MutableStateFlow(AppThemeMode.SYSTEM)
    val mode: StateFlow<AppThemeMode> = _mode.asStateFlow()

    /**
     * Set by init from the application context, so the store never keeps a reference to an
     * activity.
     */
    private lateinit var prefs: SharedPreferences

    fun init(context: Context) {
        prefs = context.applicationContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        val raw = prefs.getString(KEY_MODE, null)
        // Missing or unknown stored values fall back to SYSTEM.
        _mode.value = AppThemeMode.entries.firstOrNull { it.name == raw } ?: AppThemeMode.SYSTEM
    }

    fun setMode(mode: AppThemeMode) {
        _mode.value = mode
        // Before init the choice holds for this run only.
        if (::prefs.isInitialized) {
            prefs.edit().putString(KEY_MODE, mode.name).apply()
        }
    }
}
