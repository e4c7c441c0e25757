/*
 * Keeps a newest-first list of named text color palettes in Compose state and mirrors it to
 * SharedPreferences as a Gson JSON array, under a key for each user. init must run first, since
 * load, savePalette and persist do nothing until a context is set; deletePalette still edits the
 * in-memory list.
 */
package com.example.hutaoappv1.ui.reader_v2

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.example.hutaoappv1.data.model.ReaderTextColorStyle
import com.example.hutaoappv1.data.model.UserSession
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.util.UUID

object TextColorPaletteStore {
    private const val PREF_NAME = "reader_text_color_palettes"

    private val gson = Gson()
    /**
     * Stays null until init runs, and while it is null, reads and writes are skipped.
     */
    private var appContext: Context? = null

    val palettes: SnapshotStateList<TextColorPalette> = mutableStateListOf<TextColorPalette>()

    fun init(context: Context) {
        appContext = context.applicationContext
        load()
    }

    fun load() {
        if (appContext == null) return
        // A missing key falls back to "[]", so the first launch loads an empty list.
        val json = prefs().getString(currentKey(), null) ?: "[]"
        // Malformed JSON is caught and treated as no palettes, and a JSON null becomes empty
        // through orEmpty.
        val loaded = try {
            gson.fromJson<List<TextColorPalette>>(
                json,
                object : TypeToken<List<TextColorPalette>>() {}.type
            ).orEmpty()
        } catch (e: Exception) {
            emptyList()
        }
        // Clearing and then adding replaces the contents in place, so Compose readers of palettes
        // see the list for whichever user currentKey names now.
        palettes.clear()
        palettes.addAll(loaded.sortedByDescending { it.createdAt })
    }

    fun savePalette(name: String, style: ReaderTextColorStyle): TextColorPalette? {
        if (appContext == null) return null
        val palette = TextColorPalette(
            id = UUID.randomUUID().toString(),
            name = name.ifBlank { defaultName(style) },
            style = style,
            createdAt = System.currentTimeMillis()
        )
        // Inserting at index 0 keeps the newest-first order that load builds from createdAt.
        palettes.add(0, palette)
        persist()
        return palette
    }

    fun deletePalette(id: String) {
        // Writes back only when something was removed, so an unknown id changes nothing.
        if (palettes.removeAll { it.id == id }) {
            persist()
        }
    }

    private fun persist() {
        if (appContext == null) return
        prefs().edit().putString(currentKey(), gson.toJson(palettes.toList())).apply()
    }

    private fun prefs(): SharedPreferences =
        appContext!!.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)

    // Palettes are stored per user; logged-out users share one key.
    private fun currentKey(): String {
        val uid = UserSession.userInfo.uid
        return "reading.textColorPalettes.${uid.ifBlank { "anonymous" }}"
    }
}
