/*
 * Keeps a Compose-observable list of saved text color palettes and mirrors it to SharedPreferences
 * as one JSON array under a key for each user. init must run first to capture the application
 * context. Until then, load and persist do nothing and savePalette returns null. load replaces the
 * list with the stored entries, newest first. savePalette and deletePalette edit the list in
 * memory and then write the whole list back.
 */
package com.example.hutaoappv1.ui.reader_v3

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.example.hutaoappv1.data.model.ReaderTextColorStyle
import com.example.hutaoappv1.data.model.UserSession
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.util.UUID

/** 颜色方案存储：按用户持久化，支持保存与删除。 */
object TextColorPaletteStore {
    private const val PREF_NAME = "reader_text_color_palettes_v3"
    private val gson = Gson()
    private var appContext: android.content.Context? = null

    val palettes: SnapshotStateList<TextColorPalette> = mutableStateListOf<TextColorPalette>()

    fun init(context: android.content.Context) {
        appContext = context.applicationContext
        load()
    }

    fun load() {
        val ctx = appContext ?: return
        // A missing key reads as an empty array. A null result or any parse failure also gives an
        // empty list, so corrupt data clears the list instead of throwing.
        val raw = prefs(ctx).getString(currentKey(), null) ?: "[]"
        val loaded = try {
            gson.fromJson<List<TextColorPalette>>(raw, object : TypeToken<List<TextColorPalette>>() {}.type)
                .orEmpty()
        } catch (e: Exception) {
            emptyList()
        }
        palettes.clear()
        palettes.addAll(loaded.sortedByDescending { it.createdAt })
    }

    fun savePalette(name: String, style: ReaderTextColorStyle): TextColorPalette? {
        if (appContext == null) return null
        val item = TextColorPalette(
            id = UUID.randomUUID().toString(),
            name = name.ifBlank { defaultName(style) },
            style = style,
            createdAt = System.currentTimeMillis()
        )
        // Inserting at index 0 keeps the newest-first order that load produces by sorting.
        palettes.add(0, item)
        persist()
        return item
    }

    fun deletePalette(id: String) {
        if (palettes.removeAll { it.id == id }) persist()
    }

    private fun persist() {
        val ctx = appContext ?: return
        prefs(ctx).edit().putString(currentKey(), gson.toJson(palettes.toList())).apply()
    }

    private fun prefs(ctx: android.content.Context): SharedPreferences =
        ctx.getSharedPreferences(PREF_NAME, android.content.Context.MODE_PRIVATE)

    private fun currentKey(): String {
        // A blank uid maps to anonymous. The key is computed on each read and write, so data goes
        // to whichever user is current at that moment.
        val uid = UserSession.userInfo.uid.ifBlank { "anonymous" }
        return "reading.textColorPalettes.$uid"
    }
}
