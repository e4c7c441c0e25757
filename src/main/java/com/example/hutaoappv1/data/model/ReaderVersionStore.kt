/*
 * Persists the chosen reader version in private shared preferences and exposes it as state flows.
 * init must run first: it loads the stored choice or, when the current migration flag is missing,
 * overwrites any stored choice with V3. setVersion and setUseV2 write through to preferences and
 * update both flows together, so useV2 stays true for every version except LEGACY.
 */
package com.example.hutaoappv1.data.model

import android.content.Context
import android.content.SharedPreferences
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object ReaderVersionStore {
    private const val PREF_NAME = "reader_version_pref"
    private const val KEY_VERSION = "reader_version"
    private const val KEY_USE_V2 = "use_v2_reader"
    private val DEFAULT_VERSION = ReaderVersion.V3
    private const val KEY_V3_DEFAULT_MIGRATION_DONE = "v3_default_migration_done"
    private const val KEY_V3_DEFAULT_MIGRATION_CURRENT_DONE = "v3_default_migration_2026_06_done"
    /**
     * Assigned only in init; until then setVersion does nothing.
     */
    private lateinit var prefs: SharedPreferences

    private val _version = MutableStateFlow(DEFAULT_VERSION)
    val version: StateFlow<ReaderVersion> = _version.asStateFlow()
    private val _useV2 = MutableStateFlow(DEFAULT_VERSION != ReaderVersion.LEGACY)
    val useV2: StateFlow<Boolean> = _useV2.asStateFlow()

    fun init(context: Context) {
        prefs = context.applicationContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        // When the current flag is missing, any earlier choice is replaced by V3, and both flags
        // are set so this branch is skipped afterwards.
        if (!prefs.getBoolean(KEY_V3_DEFAULT_MIGRATION_CURRENT_DONE, false)) {
            val target = DEFAULT_VERSION
            prefs.edit()
                .putString(KEY_VERSION, target.name)
                .putBoolean(KEY_USE_V2, target != ReaderVersion.LEGACY)
                .putBoolean(KEY_V3_DEFAULT_MIGRATION_DONE, true)
                .putBoolean(KEY_V3_DEFAULT_MIGRATION_CURRENT_DONE, true)
                .apply()
            _version.value = target
            _useV2.value = target != ReaderVersion.LEGACY
            return
        }
        val stored = readStoredVersion()
        _version.value = stored
        _useV2.value = stored != ReaderVersion.LEGACY
    }

    fun setVersion(value: ReaderVersion) {
        if (!::prefs.isInitialized) return
        // Skips redundant writes, but still writes when the value matches only the in-memory
        // default and nothing is stored yet.
        if (_version.value == value && prefs.contains(KEY_VERSION)) return
        prefs.edit()
            .putString(KEY_VERSION, value.name)
            .putBoolean(KEY_USE_V2, value != ReaderVersion.LEGACY)
            .putBoolean(KEY_V3_DEFAULT_MIGRATION_DONE, true)
            .putBoolean(KEY_V3_DEFAULT_MIGRATION_CURRENT_DONE, true)
            .apply()
        _version.value = value
        _useV2.value = value != ReaderVersion.LEGACY
    }

    fun setUseV2(value: Boolean) {
        // true maps to V2, not V3, so passing true moves a V3 selection to V2.
        setVersion(if (value) ReaderVersion.V2 else ReaderVersion.LEGACY)
    }

    fun currentVersion(): ReaderVersion = _version.value
    fun isUsingV2(): Boolean = _version.value != ReaderVersion.LEGACY

    private fun readStoredVersion(): ReaderVersion {
        val raw = prefs.getString(KEY_VERSION, null)
        if (raw != null) {
            // Unrecognised names, e.g. "V9", fall through to the older boolean key.
            ReaderVersion.entries.find { it.name == raw }?.let { return it }
        }
        if (prefs.contains(KEY_USE_V2)) {
            // Older boolean-only data: true gives V2, false gives LEGACY.
            return if (prefs.getBoolean(KEY_USE_V2, true)) ReaderVersion.V2 else ReaderVersion.LEGACY
        }
        return DEFAULT_VERSION
    }
}
