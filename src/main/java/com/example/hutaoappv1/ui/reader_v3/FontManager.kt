/*
 * Keeps the reader's font catalogue as Compose state: a fixed system-default entry followed by
 * server-provided fonts, with per-font download status and progress, the chosen font id and a sync
 * flag. init must run before anything else, because it sets up the preferences and directories
 * every other method uses, restores the cached list and marks which font files already exist.
 * fetchFontList rebuilds the list from an encrypted server call and saves it with a version so
 * later calls can ask only for changes. downloadFont and deleteFont manage files under filesDir,
 * while getFontFamily and getPreviewTypeface turn files into Typefaces held in memory caches.
 */
package com.example.hutaoappv1.ui.reader_v3

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Typeface
import android.util.Base64
import android.util.Log
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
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
 * Reader V3 字体管理器：持久化缓存 + 服务端同步 + 预览字体
 */
object FontManager {

    private const val TAG = "FontManager"
    /**
     * Preference file holding the cached list JSON, the list version string, the server's item
     * count and the selected font id.
     */
    private const val PREF_NAME = "font_manager_cache_v3"
    private const val KEY_DATA = "data"
    private const val KEY_VERSION = "version"
    private const val KEY_SERVER_TOTAL = "server_total"
    private const val KEY_SELECTED = "selected_font_id"
    /**
     * Downloaded fonts are kept under filesDir in this folder, while preview files go under
     * cacheDir.
     */
    private const val FONT_DIR = "reader_fonts_v3"
    // 预览字体目录：位于 cacheDir 下
    private const val PREVIEW_DIR = "font_previews_v3"

    /**
     * Always the first item of fontList; the methods below short-circuit on its id and never
     * download, delete or load it.
     */
    private val SYSTEM_DEFAULT_FONT = FontItem("system_default", "系统默认", "", -1)

    /**
     * Rebuilt as a whole in init and after a successful fetch, never edited item by item.
     */
    val fontList = mutableStateListOf<FontItem>()
    /**
     * Keyed by font id; seeded by scanDownloadedFonts and then changed by downloadFont and
     * deleteFont.
     */
    val downloadStates = mutableStateMapOf<String, FontDownloadState>()
    /**
     * Fraction from 0 to 1 per font id; it only moves when a total size is known.
     */
    val downloadProgress = mutableStateMapOf<String, Float>()
    /**
     * Typefaces built from downloaded files; entries are dropped on download and delete so a
     * replaced file is read again.
     */
    private val loadedTypefaces = mutableMapOf<String, Typeface>()
    // 预览 Typeface 内存缓存
    private val previewTypefaces = mutableMapOf<String, Typeface>()
    val selectedFontId = mutableStateOf("system_default")
    /** 是否正在向服务端同步字体列表 */
    val isSyncing = mutableStateOf(false)

    /**
     * These lateinit fields throw UninitializedPropertyAccessException if a method that needs them
     * runs before init.
     */
    private lateinit var prefs: SharedPreferences
    private lateinit var fontDir: File
    // 预览字体目录
    private lateinit var previewDir: File
    private lateinit var appContext: Context
    private val gson = Gson()

    /**
     * Safe to call again: the list is cleared and rebuilt rather than appended to.
     */
    fun init(context: Context) {
        appContext = context.applicationContext
        fontDir = File(appContext.filesDir, FONT_DIR).also { it.mkdirs() }
        previewDir = File(appContext.cacheDir, PREVIEW_DIR).also { it.mkdirs() }
        prefs = appContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        selectedFontId.value = prefs.getString(KEY_SELECTED, "system_default") ?: "system_default"

        // The system entry is added first because the cache stores only server items.
        fontList.clear()
        fontList.add(SYSTEM_DEFAULT_FONT)
        val cached = loadFromCache()
        if (cached.isNotEmpty()) fontList.addAll(cached)

        // Gives every listed font a download state from what is actually on disk.
        scanDownloadedFonts()
    }

    // ==================== 缓存 ====================

    private fun loadFromCache(): List<FontItem> {
        // A missing key and unparsable JSON both yield an empty list, so a broken cache leaves
        // only the system font.
        val json = prefs.getString(KEY_DATA, null) ?: return emptyList()
        return try {
            gson.fromJson(json, object : TypeToken<List<FontItem>>() {}.type) ?: emptyList()
        } catch (e: Exception) { emptyList() }
    }

    /**
     * The stored total is the server item count that doFetchFontList later compares against the
     * server's reported total.
     */
    private fun saveToCache(list: List<FontItem>) {
        prefs.edit()
            .putString(KEY_DATA, gson.toJson(list))
            .putInt(KEY_SERVER_TOTAL, list.size)
            .apply()
    }

    // ==================== 服务端同步 ====================

    /**
     * 向服务端获取字体列表，支持增量更新和变更检测
     */
    suspend fun fetchFontList(forceRefresh: Boolean = false) {
        // Returns without raising isSyncing when there is no session, so the flag only reflects
        // real requests.
        if (!UserSession.isLoggedIn || UserSession.token.isBlank()) return
        isSyncing.value = true
        try {
            val result = withContext(Dispatchers.IO) {
                // Incremental mode is asked for only when not forcing and the list holds more than
                // the system entry, meaning at least one cached font exists.
                doFetchFontList(!forceRefresh && fontList.size > 1, forceRefresh)
            }
            // A null list covers no change, server errors and malformed replies; in each case the
            // current list and cache stay untouched.
            val fonts = result.fonts ?: return
            fontList.clear()
            fontList.add(SYSTEM_DEFAULT_FONT)
            fontList.addAll(fonts)
            saveToCache(fonts)
            scanDownloadedFonts()
        } catch (e: Exception) {
            // Errors are only logged; the finally block still clears isSyncing.
            SecurityManager.devLog("fetchFontList error: ${e.message}")
        } finally {
            isSyncing.value = false
        }
    }

    /**
     * 上报字体使用次数
     */
    suspend fun reportFontUsage(fontId: String) {
        if (!UserSession.isLoggedIn || fontId == "system_default") return
        withContext(Dispatchers.IO) {
            try {
                val params = mapOf(
                    "token" to UserSession.token,
                    "merchant_id" to AppConfig.MERCHANT_ID,
                    "site_id" to AppConfig.SITE_ID,
                    "font_id" to fontId
                )
                // The code reads code as a Double; any other type gives null, which is only logged
                // and never retried.
                val response = fontPost(
                    "http://203.0.113.10:54726/api/app/an/a/api/report_font_usage.php",
                    params
                )
                val code = (response?.get("code") as? Double)?.toInt()
                SecurityManager.devLog("reportFontUsage($fontId): code=$code")
            } catch (e: Exception) {
                SecurityManager.devLog("reportFontUsage error: ${e.message}")
            }
        }
    }

    // ==================== 下载 ====================

    private fun scanDownloadedFonts() {
        for (font in fontList) {
            if (font.id == "system_default") {
                downloadStates[font.id] = FontDownloadState.DOWNLOADED
            } else {
                // A name that resolves outside fontDir counts as not downloaded, as do missing or
                // zero-length files.
                val file = resolveInside(fontDir, font.fileName)
                downloadStates[font.id] = if (file != null && file.exists() && file.length() > 0) FontDownloadState.DOWNLOADED else FontDownloadState.NOT_DOWNLOADED
            }
            // Keeps any existing progress, for example a download still running, and seeds 0 only
            // for new ids.
            if (downloadProgress[font.id] == null) downloadProgress[font.id] = 0f
        }
    }

    /**
     * Returns true when the font is the system one or already downloaded, false for an unknown id
     * or any failure.
     */
    suspend fun downloadFont(fontId: String): Boolean {
        val font = fontList.find { it.id == fontId } ?: return false
        if (font.id == "system_default") return true
        if (downloadStates[fontId] == FontDownloadState.DOWNLOADED) return true

        // Set on the caller's thread before switching to IO, so the UI shows DOWNLOADING at once.
        downloadStates[fontId] = FontDownloadState.DOWNLOADING
        downloadProgress[fontId] = 0f

        return withContext(Dispatchers.IO) {
            var tmpFile: File? = null
            try {
                val destFile = resolveInside(fontDir, font.fileName)
                    ?: throw IllegalArgumentException("Invalid font file name: ${font.fileName}")
                // Bytes go to a .tmp sibling and are renamed into place only after the stream
                // ends, so scanDownloadedFonts never finds a partial file under the real name.
                tmpFile = resolveInside(fontDir, "${font.fileName}.tmp")
                    ?: throw IllegalArgumentException("Invalid font file name: ${font.fileName}")

                val url = URL(font.downloadUrl)
                val conn = url.openConnection() as HttpURLConnection
                conn.connectTimeout = 30000
                conn.readTimeout = 60000
                conn.instanceFollowRedirects = true
                conn.connect()

                if (conn.responseCode != 200) {
                    SecurityManager.devLog("Font download HTTP ${conn.responseCode} for ${font.name}")
                    withContext(Dispatchers.Main) { downloadStates[fontId] = FontDownloadState.NOT_DOWNLOADED }
                    return@withContext false
                }

                // The size from the list takes priority; otherwise Content-Length is used, which
                // is -1 when unknown and then disables progress updates. With fileSize 2,000,000,
                // progress reads 0.25 after 500,000 bytes.
                val totalBytes = if (font.fileSize > 0) font.fileSize else conn.contentLength.toLong()
                var downloadedBytes = 0L

                conn.inputStream.use { input ->
                    FileOutputStream(tmpFile).use { output ->
                        val buf = ByteArray(8192)
                        var len: Int
                        while (input.read(buf).also { len = it } != -1) {
                            output.write(buf, 0, len)
                            downloadedBytes += len
                            if (totalBytes > 0) {
                                // Hops to Main for every 8 KB chunk so the state map is only
                                // written from the main thread.
                                withContext(Dispatchers.Main) {
                                    downloadProgress[fontId] = (downloadedBytes.toFloat() / totalBytes).coerceIn(0f, 1f)
                                }
                            }
                        }
                    }
                }

                tmpFile.renameTo(destFile)
                // Drops any cached Typeface so the next getFontFamily reads the new file.
                loadedTypefaces.remove(fontId)

                withContext(Dispatchers.Main) {
                    downloadStates[fontId] = FontDownloadState.DOWNLOADED
                    downloadProgress[fontId] = 1f
                }
                SecurityManager.devLog("Font downloaded: ${font.name} (${destFile.length()} bytes)")
                true
            } catch (e: Exception) {
                Log.e(TAG, "Download font failed: ${font.name}", e)
                SecurityManager.devLog("Font download failed: ${font.name} - ${e.message}")
                tmpFile?.delete()
                withContext(Dispatchers.Main) {
                    downloadStates[fontId] = FontDownloadState.NOT_DOWNLOADED
                    downloadProgress[fontId] = 0f
                }
                false
            }
        }
    }

    fun deleteFont(fontId: String) {
        if (fontId == "system_default") return
        val font = fontList.find { it.id == fontId } ?: return
        // A missing file or an unresolvable name is ignored; the state is reset either way.
        resolveInside(fontDir, font.fileName)?.delete()
        loadedTypefaces.remove(fontId)
        downloadStates[fontId] = FontDownloadState.NOT_DOWNLOADED
        downloadProgress[fontId] = 0f
        // 如果当前选中的就是这个字体，切换到系统默认
        if (selectedFontId.value == fontId) selectFont("system_default")
    }

    // ==================== 字体渲染 ====================

    fun getFontFamily(fontId: String): FontFamily {
        if (fontId == "system_default") return FontFamily.Default
        // Falls back to the default family when the font is unknown, absent on disk or fails to
        // parse; failures are not cached, so each call tries the file again.
        val typeface = loadedTypefaces[fontId] ?: loadTypeface(fontId) ?: return FontFamily.Default
        return FontFamily(typeface)
    }

    fun getTypeface(fontId: String): Typeface? {
        // Null for the system entry, so callers must handle the platform default themselves.
        if (fontId == "system_default") return null
        return loadedTypefaces[fontId] ?: loadTypeface(fontId)
    }

    private fun loadTypeface(fontId: String): Typeface? {
        val font = fontList.find { it.id == fontId } ?: return null
        val file = resolveInside(fontDir, font.fileName) ?: return null
        // Same presence test as scanDownloadedFonts, so a font counted as downloaded is one this
        // method will try to load.
        if (!file.exists() || file.length() == 0L) return null
        return try {
            val tf = Typeface.createFromFile(file)
            loadedTypefaces[fontId] = tf
            tf
        } catch (e: Exception) {
            Log.e(TAG, "Failed to load typeface: $fontId", e)
            null
        }
    }

    // ==================== 预览字体 ====================

    /**
     * 获取预览字体 Typeface
     * 条件：preview_base64 非空；预览文件不存在时先将 preview_base64 解码写入 previewDir，
     * 加载成功后缓存到内存
     */
    fun getPreviewTypeface(fontId: String): Typeface? {
        if (fontId == "system_default") return null
        // 内存缓存命中
        previewTypefaces[fontId]?.let { return it }

        val font = fontList.find { it.id == fontId } ?: return null
        val base64 = font.previewBase64
        if (base64.isNullOrEmpty()) return null

        // The file name comes from the font id; an id that would lead outside previewDir yields
        // null.
        val previewFile = resolveInside(previewDir, "preview_${fontId}.woff2") ?: return null
        // An existing preview file is reused as is without decoding again, so only the first
        // decode for an id writes the file.
        if (!previewFile.exists()) {
            try {
                // Bad Base64 input throws IllegalArgumentException, caught below, and nothing is
                // written.
                val bytes = Base64.decode(base64, Base64.DEFAULT)
                previewFile.writeBytes(bytes)
            } catch (e: Exception) {
                SecurityManager.devLog("Preview font decode failed for $fontId: ${e.message}")
                return null
            }
        }

        return try {
            val tf = Typeface.createFromFile(previewFile)
            previewTypefaces[fontId] = tf
            tf
        } catch (e: Exception) {
            SecurityManager.devLog("Preview font load failed for $fontId: ${e.message}")
            null  // 加载失败不缓存
        }
    }

    /**
     * 获取预览字体 FontFamily，不可用时返回 null（调用方自行判断是否降级）
     */
    fun getPreviewFontFamily(fontId: String): FontFamily? {
        val tf = getPreviewTypeface(fontId) ?: return null
        return FontFamily(tf)
    }

    // ==================== 选中状态 ====================

    fun selectFont(fontId: String) {
        // Also persists the choice so the next init restores it; the id is not checked against
        // fontList.
        selectedFontId.value = fontId
        prefs.edit().putString(KEY_SELECTED, fontId).apply()
    }

    // ==================== 工具 ====================

    private data class FontFetchResult(val fonts: List<FontItem>? = null)

    /**
     * Runs on the IO dispatcher from fetchFontList and returns an empty result for every
     * non-success path.
     */
    private fun doFetchFontList(hasCache: Boolean, forceRefresh: Boolean = false): FontFetchResult {
        val version = prefs.getString(KEY_VERSION, "") ?: ""
        val params = mutableMapOf<String, Any?>(
            "token" to UserSession.token,
            "merchant_id" to AppConfig.MERCHANT_ID,
            "site_id" to AppConfig.SITE_ID
        )
        /**
         * version and has_cache are sent only when both a cache and a saved version exist;
         * otherwise the request asks for the full list.
         */
        if (hasCache && version.isNotEmpty()) {
            params["version"] = version
            params["has_cache"] = true
        }

        val response = fontPost(
            "http://203.0.113.10:54726/api/app/an/a/api/get_font_list.php",
            params
        ) ?: return FontFetchResult()

        /**
         * A missing or non-numeric code becomes -1 and is treated as failure.
         */
        val code = (response["code"] as? Double)?.toInt() ?: -1
        if (code != 0) {
            SecurityManager.devLog("getFontList: code=$code msg=${response["message"]}")
            return FontFetchResult()
        }

        @Suppress("UNCHECKED_CAST")
        val data = response["data"] as? Map<String, Any?> ?: return FontFetchResult()
        /**
         * A missing is_changed counts as changed, so the list is parsed whenever one is present.
         */
        val isChanged = data["is_changed"] as? Boolean ?: true
        val newVer = data["version"] as? String ?: ""
        val serverTotal = (data["total"] as? Double)?.toInt() ?: 0

        if (!isChanged) {
            // 服务端说未变更，但校验 total 是否与本地缓存一致，
            // 若不一致则自动补刷新一次
            val cachedTotal = prefs.getInt(KEY_SERVER_TOTAL, -1)
            // The new total is stored before comparing, so a later unchanged reply matches it.
            prefs.edit().putInt(KEY_SERVER_TOTAL, serverTotal).apply()
            // Example: cache total 12, server says unchanged with total 13, so the call repeats
            // with hasCache false, which drops version and fetches the full list. That second call
            // cannot recurse again, because hasCache is false.
            if (hasCache && cachedTotal >= 0 && serverTotal != cachedTotal) {
                SecurityManager.devLog("getFontList: total changed ${cachedTotal}->${serverTotal}, re-fetching")
                return doFetchFontList(hasCache = false, forceRefresh = forceRefresh)
            }
            return FontFetchResult()
        }

        @Suppress("UNCHECKED_CAST")
        val rawList = data["list"] as? List<Map<String, Any?>> ?: return FontFetchResult()
        val fonts = rawList.map { f ->
            val id = f["font_id"] as? String ?: ""
            FontItem(
                id = id,
                name = f["font_name"] as? String ?: "",
                downloadUrl = f["download_url"] as? String ?: "",
                sortOrder = (f["sort_order"] as? Double)?.toInt() ?: 0,
                fileName = f["file_name"] as? String ?: "$id.ttf",
                fileSize = (f["file_size"] as? Double)?.toLong() ?: 0L,
                previewBase64 = f["preview_base64"] as? String
            )
        }

        /**
         * Version and total are saved only after a full list has been parsed.
         */
        prefs.edit().putString(KEY_VERSION, newVer).putInt(KEY_SERVER_TOTAL, serverTotal).apply()
        SecurityManager.devLog("getFontList: got ${fonts.size} fonts, version=$newVer")
        /**
         * Sorted ascending by sort_order; sortedBy is stable, so ties keep the server order.
         */
        return FontFetchResult(fonts.sortedBy { it.sortOrder })
    }

    /** 解析 dir 下的文件，路径落在 dir 之外时返回 null */
    private fun resolveInside(dir: File, name: String): File? {
        return try {
            val file = File(dir, name)
            // Adding the separator stops a sibling folder sharing the same prefix from passing the
            // check; names with .. that climb out of dir fail after canonicalisation.
            val base = dir.canonicalPath + File.separator
            if (file.canonicalPath.startsWith(base)) file else null
        } catch (e: IOException) {
            null
        }
    }

    /** 复用 SecureRequestHelper 构造适配 FontManager */
    private fun fontPost(url: String, params: Map<String, Any?>): Map<String, Any?>? {
        // Blocking call, so callers here always run it inside Dispatchers.IO; they treat a null
        // reply as no result.
        return SecureRequestHelper.postEncryptedBlocking(
            url, params, SecureRequestHelper.Options(logTag = "fontPostV2")
        )
    }
}
