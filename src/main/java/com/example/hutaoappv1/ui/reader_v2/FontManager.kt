/*
 * Keeps the reader's font catalogue, per-font download state and chosen font in Compose-observable
 * state, backed by SharedPreferences and two private directories. init must run first: it fills
 * the lateinit context, directories and prefs, restores the selection, seeds fontList with the
 * system default plus the cached catalogue, and marks which font files already exist.
 * fetchFontList replaces the catalogue through an encrypted POST with a version check, and
 * downloadFont streams a file into fontDir. getFontFamily and getPreviewTypeface turn those files
 * into Typefaces cached in memory, and every file path goes through resolveInside so that names
 * stay inside their directory.
 */
package com.example.hutaoappv1.ui.reader_v2

import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences
import android.graphics.Typeface
import android.util.Base64
import android.util.Log

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.text.font.FontFamily

import com.example.hutaoappv1.config.AppConfig
import com.example.hutaoappv1.data.model.UserSession
import com.example.hutaoappv1.security.SecureRequestHelper
import com.example.hutaoappv1.security.SecurityManager
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 字体管理器
 *
 * 从后端获取字体列表（含 Base64 预览字体数据）、下载字体文件、管理选中状态
 * 通过 reportFontUsage() 上报字体使用
 */
@SuppressLint("StaticFieldLeak")
object FontManager {
    private const val TAG = "FontManager"
    private const val FONT_DIR = "reader_fonts"
    private const val PREVIEW_DIR = "font_previews"
    private const val PREF_NAME = "font_manager_cache"
    private const val KEY_VERSION = "version"
    private const val KEY_DATA = "data"
    private const val KEY_SERVER_TOTAL = "server_total"
    private const val KEY_SELECTED = "selected_font_id"

    private val gson = Gson()
    private lateinit var appContext: Context
    private lateinit var fontDir: File
    private lateinit var previewDir: File
    private lateinit var prefs: SharedPreferences

    /**
     * Always sits at index 0 of fontList. Its id is special-cased throughout: it always counts as
     * DOWNLOADED, is never downloaded, reported or deleted, and maps to FontFamily.Default.
     */
    private val SYSTEM_DEFAULT_FONT = FontItem(
        id = "system_default",
        name = "系统默认",
        downloadUrl = "",
        sortOrder = -1
    )

    /** 所有字体列表（含系统默认），StateList 供 Compose 订阅 */
    val fontList: SnapshotStateList<FontItem> = mutableStateListOf()

    /** 每个字体的下载状态 */
    val downloadStates: SnapshotStateMap<String, FontDownloadState> = mutableStateMapOf()

    /** 每个字体的下载进度 0f~1f */
    val downloadProgress: SnapshotStateMap<String, Float> = mutableStateMapOf()

    /** 已加载的 Typeface 缓存 */
    private val loadedTypefaces = mutableMapOf<String, Typeface>()

    /** 预览字体 Typeface 缓存（从 Base64 加载） */
    private val previewTypefaces = mutableMapOf<String, Typeface>()

    /** 当前选中字体 ID */
    val selectedFontId: MutableState<String> = mutableStateOf("system_default")

    /** 同步状态 */
    val isSyncing: MutableState<Boolean> = mutableStateOf(false)

    /**
     * 初始化
     */
    fun init(context: Context) {
        // Holding only the application context keeps this object from pinning an Activity. Every
        // other method reads the lateinit fields set here, so init must come before any other
        // call.
        appContext = context.applicationContext
        fontDir = File(appContext.filesDir, FONT_DIR).apply { mkdirs() }
        previewDir = File(appContext.cacheDir, PREVIEW_DIR).apply { mkdirs() }
        prefs = appContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)

        // The restored id may name a font that is not in the list. getFontFamily then finds no
        // entry and falls back to FontFamily.Default.
        selectedFontId.value = prefs.getString(KEY_SELECTED, "system_default") ?: "system_default"

        // Clearing before re-adding lets init run again without duplicating entries.
        fontList.clear()
        fontList.add(SYSTEM_DEFAULT_FONT)
        val cached = loadFromCache()
        if (cached.isNotEmpty()) fontList.addAll(cached)

        // Runs after the list is filled so that every cached font gets a download state and a
        // progress entry.
        scanDownloadedFonts()
    }

    // ═══════════════════════════════════════════════════════════════
    // 缓存
    // ═══════════════════════════════════════════════════════════════

    private fun loadFromCache(): List<FontItem> {
        // With no stored data, or with JSON that fails to parse, the result is an empty list. A
        // corrupt cache therefore shows only the system default until the next successful fetch.
        val json = prefs.getString(KEY_DATA, null) ?: return emptyList()
        return try {
            val type = object : TypeToken<List<FontItem>>() {}.type
            gson.fromJson(json, type) ?: emptyList()
        } catch (_: Exception) {
            emptyList()
        }
    }

    private fun saveToCache(fonts: List<FontItem>) {
        // The stored total is the list size here. doFetchFontList later compares it with the
        // server's total to spot a stale cache.
        prefs.edit()
            .putString(KEY_DATA, gson.toJson(fonts))
            .putInt(KEY_SERVER_TOTAL, fonts.size)
            .apply()
    }

    // ═══════════════════════════════════════════════════════════════
    // 网络同步
    // ═══════════════════════════════════════════════════════════════

    /**
     * 从后端获取字体列表（含预览字体 Base64 数据）
     * 利用 has_cache + version 校验
     * 未登录用户不请求网络
     */
    suspend fun fetchFontList(forceRefresh: Boolean = false) {
        // Without a login or token it returns before isSyncing is touched, so the flag never
        // flickers for guests.
        if (!UserSession.isLoggedIn || UserSession.token.isBlank()) return
        isSyncing.value = true
        try {
            val result = withContext(Dispatchers.IO) {
                // A cache counts only when the list holds more than the system default. At size 1
                // the server is asked for the full list.
                val hasCache = if (forceRefresh) false else fontList.size > 1
                doFetchFontList(hasCache, forceRefresh)
            }
            // A null fonts value means unchanged, error or failure, and the current list stays. On
            // success the list is rebuilt with the default first, persisted and rescanned so new
            // fonts get states.
            if (result.fonts != null) {
                fontList.clear()
                fontList.add(SYSTEM_DEFAULT_FONT)
                fontList.addAll(result.fonts)
                saveToCache(result.fonts)
                scanDownloadedFonts()
            }
        } catch (e: Exception) {
            SecurityManager.devLog("fetchFontList error: ${e.message}")
        } finally {
            // Resets the flag even when the fetch throws.
            isSyncing.value = false
        }
    }

    /**
     * A null list means nothing should be applied. A non-null empty list still replaces the
     * catalogue, leaving only the system default.
     */
    private data class FontFetchResult(val fonts: List<FontItem>? = null)

    /**
     * 字体列表请求封装
     */
    private fun doFetchFontList(hasCache: Boolean, forceRefresh: Boolean = false): FontFetchResult {
        val cachedVersion = prefs.getString(KEY_VERSION, "") ?: ""
        val params = mutableMapOf<String, Any?>(
            "token" to UserSession.token,
            "merchant_id" to AppConfig.MERCHANT_ID,
            "site_id" to AppConfig.SITE_ID
        )
        /**
         * version and has_cache are sent only when both a cached list and a stored version exist.
         * Otherwise the request asks for the full list.
         */
        if (hasCache && cachedVersion.isNotEmpty()) {
            params["version"] = cachedVersion
            params["has_cache"] = true
        }
        /**
         * A null response ends the fetch with an empty result, so the caller keeps its list.
         */
        val responseBody = fontPost("http://203.0.113.10:54726/api/app/an/a/api/get_font_list.php", params)
            ?: return FontFetchResult()

        /**
         * The code is read as a Double and truncated. A missing or non-numeric code becomes -1 and
         * is treated as failure.
         */
        val rawCode = responseBody["code"] as? Double
        val code = rawCode?.toInt() ?: -1
        if (code != 0) {
            SecurityManager.devLog("getFontList: code=$code msg=${responseBody["message"]}")
            return FontFetchResult()
        }

        @Suppress("UNCHECKED_CAST")
        val data = responseBody["data"] as? Map<String, Any?> ?: return FontFetchResult()
        /**
         * A missing is_changed flag defaults to true, so the list is parsed whenever the server
         * omits it.
         */
        val isChanged = data["is_changed"] as? Boolean ?: true
        val version = data["version"] as? String ?: ""
        val total = (data["total"] as? Double)?.toInt() ?: 0

        /**
         * When unchanged, the new total is still stored. If a cache was used and the total moved,
         * for example from 12 to 13, it refetches with hasCache false. That call cannot take this
         * branch again, and a prevTotal of -1 (never stored) skips the refetch.
         */
        if (!isChanged) {
            val prevTotal = prefs.getInt(KEY_SERVER_TOTAL, -1)
            prefs.edit().putInt(KEY_SERVER_TOTAL, total).apply()
            if (hasCache && prevTotal >= 0 && total != prevTotal) {
                SecurityManager.devLog("getFontList: total changed $prevTotal->$total, re-fetching")
                return doFetchFontList(false, forceRefresh)
            }
            return FontFetchResult()
        }

        @Suppress("UNCHECKED_CAST")
        val list = data["list"] as? List<Map<String, Any?>> ?: return FontFetchResult()
        val fonts = list.map { m -> parseFontItem(m) }
        /**
         * Version and total are written only after the list has been parsed.
         */
        prefs.edit()
            .putString(KEY_VERSION, version)
            .putInt(KEY_SERVER_TOTAL, total)
            .apply()
        SecurityManager.devLog("getFontList: got ${fonts.size} fonts, version=$version")
        /**
         * Sorted ascending by sortOrder. sortedBy is stable, so ties keep the server's order.
         */
        return FontFetchResult(fonts.sortedBy { it.sortOrder })
    }

    private fun parseFontItem(m: Map<String, Any?>): FontItem {
        // Missing fields become empty strings or 0. A missing file_name is derived from the id, so
        // id "abc" gives "abc.ttf".
        val fontId = m["font_id"] as? String ?: ""
        return FontItem(
            id = fontId,
            name = m["font_name"] as? String ?: "",
            downloadUrl = m["download_url"] as? String ?: "",
            sortOrder = (m["sort_order"] as? Double)?.toInt() ?: 0,
            fileName = m["file_name"] as? String ?: "${fontId}.ttf",
            fileSize = (m["file_size"] as? Double)?.toLong() ?: 0L,
            previewBase64 = m["preview_base64"] as? String
        )
    }

    // ═══════════════════════════════════════════════════════════════
    // 字体使用上报
    // ═══════════════════════════════════════════════════════════════

    /**
     * 上报字体使用
     * 未登录用户不请求网络，静默跳过
     */
    suspend fun reportFontUsage(fontId: String) {
        // The response code is only logged and errors are swallowed, so callers never see whether
        // the report succeeded.
        if (!UserSession.isLoggedIn || fontId == "system_default") return
        withContext(Dispatchers.IO) {
            try {
                val params = mapOf<String, Any?>(
                    "token" to UserSession.token,
                    "merchant_id" to AppConfig.MERCHANT_ID,
                    "site_id" to AppConfig.SITE_ID,
                    "font_id" to fontId
                )
                val resp = fontPost("http://203.0.113.10:54726/api/app/an/a/api/report_font_usage.php", params)
                val code = (resp?.get("code") as? Double)?.toInt()
                SecurityManager.devLog("reportFontUsage($fontId): code=$code")
            } catch (e: Exception) {
                SecurityManager.devLog("reportFontUsage error: ${e.message}")
            }
        }
    }

    // ═══════════════════════════════════════════════════════════════
    // 下载
    // ═══════════════════════════════════════════════════════════════

    private fun scanDownloadedFonts() {
        // A font is DOWNLOADED only when its name resolves inside fontDir to an existing,
        // non-empty file.
        for (font in fontList) {
            if (font.id == "system_default") {
                downloadStates[font.id] = FontDownloadState.DOWNLOADED
            } else {
                val file = resolveInside(fontDir, font.fileName)
                downloadStates[font.id] = if (file != null && file.exists() && file.length() > 0) {
                    FontDownloadState.DOWNLOADED
                } else {
                    FontDownloadState.NOT_DOWNLOADED
                }
            }
            // Progress is only initialised when absent, so a value set by a running download is
            // not reset by a rescan.
            if (downloadProgress[font.id] == null) downloadProgress[font.id] = 0f
        }
    }

    suspend fun downloadFont(fontId: String): Boolean {
        // An unknown id returns false. The system default and already-downloaded fonts return true
        // without any network call.
        val font = fontList.find { it.id == fontId } ?: return false
        if (font.id == "system_default") return true
        if (downloadStates[fontId] == FontDownloadState.DOWNLOADED) return true

        // The state is set on the caller's thread before switching to IO, so the UI shows
        // DOWNLOADING at once.
        downloadStates[fontId] = FontDownloadState.DOWNLOADING
        downloadProgress[fontId] = 0f

        return withContext(Dispatchers.IO) {
            var tempFile: File? = null
            try {
                val targetFile = resolveInside(fontDir, font.fileName)
                    ?: throw IOException("Invalid font file name: ${font.fileName}")
                // Bytes go to a .tmp sibling that is renamed afterwards, so scanDownloadedFonts
                // only sees the final name once the stream has been fully written.
                tempFile = resolveInside(fontDir, "${font.fileName}.tmp")
                    ?: throw IOException("Invalid font file name: ${font.fileName}")

                // Allows 30 s to connect and 60 s for each read. Redirects are followed by the
                // connection itself.
                val connection = (URL(font.downloadUrl).openConnection() as HttpURLConnection).apply {
                    connectTimeout = 30_000
                    readTimeout = 60_000
                    instanceFollowRedirects = true
                    connect()
                }

                val responseCode = connection.responseCode
                if (responseCode != HttpURLConnection.HTTP_OK) {
                    SecurityManager.devLog("Font download HTTP $responseCode for ${font.name}")
                    // Compose state is written on Main even from inside the IO block. No temp file
                    // exists yet at this point.
                    withContext(Dispatchers.Main) { downloadStates[fontId] = FontDownloadState.NOT_DOWNLOADED }
                    return@withContext false
                }

                // The server's fileSize is preferred, otherwise Content-Length. When that is -1
                // (unknown), no progress updates are made. With fileSize 2,000,000 and 500,000
                // bytes read, progress is 0.25.
                val totalBytes = if (font.fileSize > 0) font.fileSize else connection.contentLength.toLong()
                var downloadedBytes = 0L

                connection.inputStream.use { input ->
                    FileOutputStream(tempFile).use { output ->
                        val buffer = ByteArray(8 * 1024)
                        var bytesRead: Int
                        while (input.read(buffer).also { bytesRead = it } != -1) {
                            output.write(buffer, 0, bytesRead)
                            downloadedBytes += bytesRead
                            if (totalBytes > 0) {
                                withContext(Dispatchers.Main) {
                                    // coerceIn caps progress at 1 when more bytes arrive than were
                                    // announced.
                                    downloadProgress[fontId] = (downloadedBytes.toFloat() / totalBytes).coerceIn(0f, 1f)
                                }
                            }
                        }
                    }
                }

                tempFile.renameTo(targetFile)
                // Drops any cached Typeface so the next getFontFamily reads the new file.
                loadedTypefaces.remove(fontId)

                withContext(Dispatchers.Main) {
                    downloadStates[fontId] = FontDownloadState.DOWNLOADED
                    downloadProgress[fontId] = 1f
                }

                SecurityManager.devLog("Font downloaded: ${font.name} (${targetFile.length()} bytes)")
                true
            } catch (e: Exception) {
                Log.e(TAG, "Download font failed: ${font.name}", e)
                SecurityManager.devLog("Font download failed: ${font.name} - ${e.message}")
                // Any failure removes the partial temp file, resets state and progress to 0, and
                // returns false.
                tempFile?.delete()
                withContext(Dispatchers.Main) {
                    downloadStates[fontId] = FontDownloadState.NOT_DOWNLOADED
                    downloadProgress[fontId] = 0f
                }
                false
            }
        }
    }

    /**
     * Removes the file and the cached Typeface. If the deleted font was selected, selectFont
     * switches to and persists the system default.
     */
    fun deleteFont(fontId: String) {
        if (fontId == "system_default") return
        val font = fontList.find { it.id == fontId } ?: return
        resolveInside(fontDir, font.fileName)?.delete()
        loadedTypefaces.remove(fontId)
        downloadStates[fontId] = FontDownloadState.NOT_DOWNLOADED
        downloadProgress[fontId] = 0f
        if (selectedFontId.value == fontId) selectFont("system_default")
    }

    // ═══════════════════════════════════════════════════════════════
    // FontFamily 获取
    // ═══════════════════════════════════════════════════════════════

    fun getFontFamily(fontId: String): FontFamily {
        // Loads lazily on first use. Any failure yields FontFamily.Default, so callers always get
        // a usable family.
        if (fontId == "system_default") return FontFamily.Default
        val typeface = loadedTypefaces[fontId] ?: loadTypeface(fontId)
        return typeface?.let { FontFamily(it) } ?: FontFamily.Default
    }

    private fun loadTypeface(fontId: String): Typeface? {
        // Lookup goes through fontList, so a file whose font has left the catalogue is never
        // loaded.
        val font = fontList.find { it.id == fontId } ?: return null
        val file = resolveInside(fontDir, font.fileName) ?: return null
        if (!file.exists() || file.length() == 0L) return null
        return try {
            Typeface.createFromFile(file).also { loadedTypefaces[fontId] = it }
        } catch (e: Exception) {
            Log.e(TAG, "Failed to load typeface: $fontId", e)
            null
        }
    }

    // ═══════════════════════════════════════════════════════════════
    // 预览字体（从 Base64 加载）
    // ═══════════════════════════════════════════════════════════════

    /**
     * 获取预览字体 Typeface（从 Base64 数据解码）
     * 优先从内存缓存获取，其次从预览缓存文件，最后从 Base64 解码
     */
    fun getPreviewTypeface(fontId: String): Typeface? {
        // Checks the memory cache first, then a preview file in previewDir, and only then decodes
        // the Base64 data into that file.
        if (fontId == "system_default") return null
        // 内存缓存
        previewTypefaces[fontId]?.let { return it }
        // 从 Base64 解码
        val font = fontList.find { it.id == fontId } ?: return null
        val b64 = font.previewBase64
        if (b64.isNullOrEmpty()) return null
        val previewFile = resolveInside(previewDir, "preview_$fontId.woff2") ?: return null
        // An existing preview file is reused as-is. Base64 is decoded only when the file is
        // missing.
        if (!previewFile.exists()) {
            try {
                val bytes = Base64.decode(b64, Base64.DEFAULT)
                previewFile.writeBytes(bytes)
            } catch (e: Exception) {
                SecurityManager.devLog("Preview font decode failed for $fontId: ${e.message}")
                return null
            }
        }
        return try {
            // Only successful loads are cached. A failure returns null and the next call tries
            // again.
            Typeface.createFromFile(previewFile).also { previewTypefaces[fontId] = it }
        } catch (e: Exception) {
            SecurityManager.devLog("Preview font load failed for $fontId: ${e.message}")
            null
        }
    }

    /**
     * Returns null when no preview is available, leaving the caller to choose its own fallback.
     */
    fun getPreviewFontFamily(fontId: String): FontFamily? {
        return getPreviewTypeface(fontId)?.let { FontFamily(it) }
    }

    // ═══════════════════════════════════════════════════════════════
    // 选择
    // ═══════════════════════════════════════════════════════════════

    fun selectFont(fontId: String) {
        // Any id is accepted without checking the list. It is persisted asynchronously through
        // apply and restored by init.
        selectedFontId.value = fontId
        prefs.edit().putString(KEY_SELECTED, fontId).apply()
    }

    // ═══════════════════════════════════════════════════════════════
    // 内部工具
    // ═══════════════════════════════════════════════════════════════

    private fun resolveInside(base: File, name: String): File? {
        return try {
            val file = File(base, name)
            // Canonical paths resolve ".." and symlinks. Requiring the base plus a separator
            // rejects the base itself and siblings sharing its prefix, so "../x.ttf" yields null.
            // An IOException also yields null.
            val basePath = base.canonicalPath
            if (file.canonicalPath.startsWith(basePath + File.separator)) file else null
        } catch (_: IOException) {
            null
        }
    }

    private fun fontPost(url: String, params: Map<String, Any?>): Map<String, Any?>? {
        // Callers treat a null map as no usable response.
        return SecureRequestHelper.postEncryptedBlocking(url, params,
            SecureRequestHelper.Options(logTag = "fontPostV2"))
    }
}
