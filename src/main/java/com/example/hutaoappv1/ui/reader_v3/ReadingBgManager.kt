/*
 * Keeps the reader's list of background images in Compose state, mirrors it as JSON in
 * SharedPreferences, and syncs it with a server through encrypted POST requests. init must run
 * first: it opens the preferences, creates the image folder under filesDir and loads the cached
 * list. fetchBgList, uploadBg, editBg and deleteBg each post through bgPost and treat a numeric
 * "code" of 0 as success. On success they update bgList and currentBgItem and rewrite the cache.
 * Image files are stored per bg id as bg_<id>.jpg; downloadBgImage fills them and
 * decodeCachedBitmap reads them back downsampled.
 */
package com.example.hutaoappv1.ui.reader_v3

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.example.hutaoappv1.config.AppConfig
import com.example.hutaoappv1.data.model.UserSession
import com.example.hutaoappv1.security.SecureRequestHelper
import com.example.hutaoappv1.security.SecurityManager
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Singleton whose lateinit prefs, bgImageDir and appContext throw if any method touching them runs
 * before init.
 */
object ReadingBgManager {

    /**
     * One preference file holds the list JSON, the server version string and the item total.
     */
    private const val PREF_NAME = "reading_bg_cache_v3"
    private const val KEY_DATA = "bg_data"
    private const val KEY_VERSION = "bg_version"
    /**
     * Item count from the last save or the last server reply, compared against the server's total
     * when the server reports no change.
     */
    private const val KEY_SERVER_TOTAL = "bg_server_total"

    /**
     * Shared Gson instance, used both to parse the cached list and to serialize BgConfig for
     * upload and edit.
     */
    internal val gson = Gson()

    private lateinit var prefs: SharedPreferences
    private lateinit var bgImageDir: File   // internal storage

    private lateinit var appContext: Context

    /**
     * Observable list read by the UI. A fetch replaces it wholesale, while edit and delete patch
     * single items, and each change is written back to the cache.
     */
    val bgList: SnapshotStateList<ReadingBgItem> = mutableStateListOf()
    /**
     * True only while fetchBgList runs; the finally block resets it so a failed request doesn't
     * leave it set.
     */
    val isSyncing: MutableState<Boolean> = mutableStateOf(false)
    /**
     * The item whose isCurrent is 1, or null when there is none; every mutator below keeps it in
     * step with bgList.
     */
    val currentBgItem: MutableState<ReadingBgItem?> = mutableStateOf(null)

    fun init(context: Context) {
        // Taking the application context avoids holding on to an Activity.
        appContext = context.applicationContext
        prefs = appContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        bgImageDir = File(appContext.filesDir, "reading_bg_images_v3").also { it.mkdirs() }

        val cache = loadFromCache()
        // An empty cache leaves bgList and currentBgItem untouched, so calling init again with no
        // cache keeps what is already in memory.
        if (cache.isNotEmpty()) {
            bgList.clear()
            bgList.addAll(cache)
            currentBgItem.value = cache.find { it.isCurrent == 1 }
        }
    }

    // ── Cache ──────────────────────────────────────────────

    private fun loadFromCache(): List<ReadingBgItem> {
        // A missing key, malformed JSON or a null parse result all yield an empty list, so a
        // corrupt cache behaves like no cache.
        val json = prefs.getString(KEY_DATA, null) ?: return emptyList()
        return try {
            gson.fromJson<List<ReadingBgItem>>(json, object : TypeToken<List<ReadingBgItem>>() {}.type) ?: emptyList()
        } catch (_: Exception) { emptyList() }
    }

    private fun saveToCache(list: List<ReadingBgItem>) {
        prefs.edit()
            .putString(KEY_DATA, gson.toJson(list))
            .putInt(KEY_SERVER_TOTAL, list.size)
            .apply()
    }

    // ── Fetch from server ──────────────────────────────────

    suspend fun fetchBgList() {
        // Logged-out users skip the network and keep the cached list.
        if (!UserSession.isLoggedIn) return
        isSyncing.value = true
        try {
            // The request runs on IO and the state writes after it run back on the caller's
            // dispatcher; passing whether a list is loaded lets the server reply "unchanged".
            val result = withContext(Dispatchers.IO) { doFetchBgList(bgList.isNotEmpty()) }
            // A null result means error or no change, so the current list and cache are kept.
            if (result != null) {
                bgList.clear(); bgList.addAll(result)
                currentBgItem.value = result.find { it.isCurrent == 1 }
                saveToCache(result)
            }
        } catch (e: Exception) {
            SecurityManager.devLog("fetchBgList error: ${e.message}")
        } finally {
            isSyncing.value = false
        }
    }

    /**
     * Returns null on any failure and when the server reports no change; otherwise returns a
     * freshly parsed list sorted by sort.
     */
    private fun doFetchBgList(hasCache: Boolean): List<ReadingBgItem>? {
        val version = prefs.getString(KEY_VERSION, "") ?: ""
        val params = buildMap<String, Any?> {
            put("token", UserSession.token)
            put("merchant_id", AppConfig.MERCHANT_ID)
            put("site_id", AppConfig.SITE_ID)
            // Version and has_cache are sent only when a list is in memory and a version is
            // stored; otherwise the server is asked for the full list.
            if (hasCache && version.isNotEmpty()) {
                put("version", version)
                put("has_cache", true)
            }
        }

        val body = bgPost("http://203.0.113.10:54726/api/app/an/a/api/reading_bg_list.php", params) ?: return null
        // Gson parses untyped JSON numbers as Double, hence the Double cast before toInt; a
        // missing or non-numeric code becomes -1 and counts as failure.
        val code = (body["code"] as? Double)?.toInt() ?: -1
        if (code != 0) {
            SecurityManager.devLog("getBgList: code=$code msg=${body["message"]}")
            return null
        }

        @Suppress("UNCHECKED_CAST")
        val data = body["data"] as? Map<String, Any?> ?: return null
        // A missing is_changed counts as changed, so the code goes on to read the list.
        val isChanged = data["is_changed"] as? Boolean ?: true
        val serverVersion = data["version"] as? String ?: ""
        val serverTotal = (data["total"] as? Double)?.toInt() ?: 0

        if (!isChanged) {
            // The old total is read before it is overwritten on the next line.
            val cachedTotal = prefs.getInt(KEY_SERVER_TOTAL, -1)
            prefs.edit().putInt(KEY_SERVER_TOTAL, serverTotal).apply()
            // Example: the stored total is 5 and the server says unchanged but reports 4, so the
            // method recurses with hasCache false. That call sends no version and gets the full
            // list, and it cannot recurse again.
            if (hasCache && cachedTotal >= 0 && serverTotal != cachedTotal) {
                SecurityManager.devLog("getBgList: total changed $cachedTotal->$serverTotal, re-fetching")
                return doFetchBgList(false)
            }
            return null
        }

        @Suppress("UNCHECKED_CAST")
        val listRaw = data["list"] as? List<Map<String, Any?>> ?: return null

        val bgItems = listRaw.map { m -> parseBgItem(m) }

        // Version and total are stored only after the list parsed, so a reply without a list keeps
        // the old version.
        prefs.edit().putString(KEY_VERSION, serverVersion).putInt(KEY_SERVER_TOTAL, serverTotal).apply()
        SecurityManager.devLog("getBgList: got ${bgItems.size} bgs, version=$serverVersion")
        // Ascending by sort; items with no sort value get 0 and come first.
        return bgItems.sortedBy { it.sort }
    }

    /**
     * Every field has a fallback, so a partial record never throws: ids default to 0, bg_url to
     * empty, and a missing config object to BgConfig().
     */
    private fun parseBgItem(m: Map<String, Any?>): ReadingBgItem {
        @Suppress("UNCHECKED_CAST")
        val configMap = m["config"] as? Map<String, Any?>
        val config = configMap?.let {
            BgConfig(
                colorMode = it["colorMode"] as? String ?: "black",
                blur = it["blur"] as? String ?: "none",
                opacity = (it["opacity"] as? Double)?.toFloat() ?: 1.0f
            )
        } ?: BgConfig()

        return ReadingBgItem(
            bgId = (m["bg_id"] as? Double)?.toInt() ?: 0,
            imgId = (m["img_id"] as? Double)?.toLong() ?: 0L,
            bgName = m["bg_name"] as? String ?: "自定义背景",
            bgUrl = m["bg_url"] as? String ?: "",
            isCurrent = (m["is_current"] as? Double)?.toInt() ?: 0,
            config = config,
            sort = (m["sort"] as? Double)?.toInt() ?: 0
        )
    }

    // ── Upload ─────────────────────────────────────────────

    suspend fun uploadBg(bitmap: Bitmap, bgName: String = "自定义背景", config: BgConfig = BgConfig()): Boolean {
        if (!UserSession.isLoggedIn) return false
        return withContext(Dispatchers.IO) {
            try {
                // The image is scaled and JPEG-encoded as a data URI, and the config travels as a
                // JSON string inside the params.
                val imgData = bitmapToBase64(bitmap)
                val configJson = gson.toJson(config)

                val params = mapOf<String, Any?>(
                    "token" to UserSession.token,
                    "merchant_id" to AppConfig.MERCHANT_ID,
                    "site_id" to AppConfig.SITE_ID,
                    "image" to imgData,
                    "bg_name" to bgName,
                    "config" to configJson
                )
                val body = bgPost("http://203.0.113.10:54726/api/app/an/a/api/reading_bg_upload.php", params)
                    ?: return@withContext false
                val code = (body["code"] as? Double)?.toInt() ?: -1
                if (code != 0) {
                    SecurityManager.devLog("uploadBg failed: ${body["message"]}")
                    return@withContext false
                }
                SecurityManager.devLog("uploadBg success")
                // A successful upload re-fetches the list so the new item, with its
                // server-assigned id, appears; if that fetch fails, the method still returns true.
                fetchBgList()
                true
            } catch (e: Exception) {
                SecurityManager.devLog("uploadBg error: ${e.message}")
                false
            }
        }
    }

    // ── Edit ───────────────────────────────────────────────

    suspend fun editBg(bgId: Int, bgName: String? = null, isCurrent: Int? = null, config: BgConfig? = null): Boolean {
        // Only non-null arguments are sent, so callers change just the fields they pass.
        if (!UserSession.isLoggedIn) return false
        return withContext(Dispatchers.IO) {
            try {
                val params = buildMap<String, Any?> {
                    put("token", UserSession.token)
                    put("merchant_id", AppConfig.MERCHANT_ID)
                    put("site_id", AppConfig.SITE_ID)
                    put("bg_id", bgId)
                    if (bgName != null) put("bg_name", bgName)
                    if (isCurrent != null) put("is_current", isCurrent)
                    if (config != null) put("config", gson.toJson(config))
                }
                val body = bgPost("http://203.0.113.10:54726/api/app/an/a/api/reading_bg_edit.php", params)
                    ?: return@withContext false
                val code = (body["code"] as? Double)?.toInt() ?: -1
                if (code != 0) {
                    SecurityManager.devLog("editBg failed: ${body["message"]}")
                    return@withContext false
                }
                SecurityManager.devLog("editBg($bgId) success")
                // The local patch runs on Main because bgList and currentBgItem are Compose state
                // read by the UI.
                withContext(Dispatchers.Main) {
                    // Example: items 3 (current) and 7, editBg(7, isCurrent = 1) sets 3 to 0 and 7
                    // to 1 (with the new config if given), then points currentBgItem at 7.
                    if (isCurrent == 1) {
                        bgList.forEachIndexed { i, item ->
                            when {
                                item.bgId == bgId -> bgList[i] = item.copy(isCurrent = 1, config = config ?: item.config)
                                item.isCurrent == 1 -> bgList[i] = item.copy(isCurrent = 0)
                            }
                        }
                        currentBgItem.value = bgList.find { it.bgId == bgId }
                    } else if (isCurrent == 0) {
                        bgList.indexOfFirst { it.bgId == bgId }.let { i ->
                            if (i >= 0) bgList[i] = bgList[i].copy(isCurrent = 0, config = config ?: bgList[i].config)
                        }
                        if (currentBgItem.value?.bgId == bgId) currentBgItem.value = null
                    } else if (config != null) {
                        bgList.indexOfFirst { it.bgId == bgId }.let { i ->
                            if (i >= 0) {
                                bgList[i] = bgList[i].copy(config = config)
                                if (currentBgItem.value?.bgId == bgId) currentBgItem.value = bgList[i]
                            }
                        }
                    }
                    // The rename runs after whichever branch above was taken, so it combines with
                    // any of them.
                    if (bgName != null) {
                        bgList.indexOfFirst { it.bgId == bgId }.let { i ->
                            if (i >= 0) bgList[i] = bgList[i].copy(bgName = bgName)
                        }
                    }
                    // The snapshot list is copied to a plain list before it is serialized.
                    saveToCache(bgList.toList())
                }
                true
            } catch (e: Exception) {
                SecurityManager.devLog("editBg error: ${e.message}")
                false
            }
        }
    }

    // ── Delete ─────────────────────────────────────────────

    suspend fun deleteBg(bgId: Int): Boolean {
        if (!UserSession.isLoggedIn) return false
        return withContext(Dispatchers.IO) {
            try {
                val params = mapOf<String, Any?>(
                    "token" to UserSession.token,
                    "merchant_id" to AppConfig.MERCHANT_ID,
                    "site_id" to AppConfig.SITE_ID,
                    "bg_id" to bgId
                )
                val body = bgPost("http://203.0.113.10:54726/api/app/an/a/api/reading_bg_delete.php", params)
                    ?: return@withContext false
                val code = (body["code"] as? Double)?.toInt() ?: -1
                if (code != 0) {
                    SecurityManager.devLog("deleteBg failed: ${body["message"]}")
                    return@withContext false
                }
                SecurityManager.devLog("deleteBg($bgId) success")
                withContext(Dispatchers.Main) {
                    // Whether the item was current must be read before removeAll drops it.
                    val wasCurrent = bgList.find { it.bgId == bgId }?.isCurrent == 1
                    bgList.removeAll { it.bgId == bgId }
                    if (wasCurrent) currentBgItem.value = null
                    saveToCache(bgList.toList())
                }
                // The local image is removed after the list update; the delete result is ignored,
                // so a missing file is fine.
                File(bgImageDir, "bg_$bgId.jpg").delete()
                true
            } catch (e: Exception) {
                SecurityManager.devLog("deleteBg error: ${e.message}")
                false
            }
        }
    }

    // ── Quick setters ──────────────────────────────

    suspend fun setCurrentBg(bgId: Int) { editBg(bgId, isCurrent = 1) }
    /**
     * Does nothing when no background is current.
     */
    suspend fun clearCurrentBg() { currentBgItem.value?.let { editBg(it.bgId, isCurrent = 0) } }

    // ── Local image helpers ─────────────────────────────────

    fun getCachedImageFile(bgId: Int): File = File(bgImageDir, "bg_$bgId.jpg")

    fun decodeCachedBitmap(bgId: Int, maxDimension: Int = 2048): Bitmap? {
        val file = getCachedImageFile(bgId)
        return decodeBitmapFile(file, maxDimension)
    }

    fun decodeBitmapFile(file: File, maxDimension: Int = 2048): Bitmap? {
        // A missing or empty file returns null without any decode attempt.
        if (!file.exists() || file.length() <= 0) return null
        return try {
            // The first pass reads only dimensions and allocates no pixels; unreadable data leaves
            // them at or below zero and returns null.
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeFile(file.absolutePath, bounds)
            if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null
            var sampleSize = 1
            // The sample size doubles until both sides fit. Example: 5000x3000 with max 2048 tries
            // 1 and 2 (2500 too big), then stops at 4, giving 1250x750.
            while (bounds.outWidth / sampleSize > maxDimension || bounds.outHeight / sampleSize > maxDimension) {
                sampleSize *= 2
            }
            val opts = BitmapFactory.Options().apply {
                inSampleSize = sampleSize
                inPreferredConfig = Bitmap.Config.ARGB_8888
            }
            // This can still return null if the full decode fails.
            BitmapFactory.decodeFile(file.absolutePath, opts)
        } catch (e: Exception) {
            SecurityManager.devLog("decodeBgBitmap error: ${e.javaClass.simpleName}: ${e.message}")
            null
        }
    }

    /**
     * Download image to internal storage for caching, following redirects manually.
     */
    suspend fun downloadBgImage(bgUrl: String, bgId: Int): File? {
        // Any non-empty file for this id is returned as is, without a network call and without
        // comparing bgUrl.
        val cached = getCachedImageFile(bgId)
        if (cached.exists() && cached.length() > 0) return cached

        return withContext(Dispatchers.IO) {
            try {
                SecurityManager.devLog("downloadBgImage: start bgId=$bgId url=$bgUrl")
                // Follow redirects manually
                val conn = followRedirects(bgUrl) ?: return@withContext null

                // Writing to a .tmp file first means a broken transfer never leaves a partial
                // bg_<id>.jpg that the early return above would accept.
                val tmpFile = File(bgImageDir, "bg_$bgId.tmp")
                conn.inputStream.use { input ->
                    tmpFile.outputStream().use { output ->
                        input.copyTo(output)
                    }
                }
                SecurityManager.devLog("downloadBgImage: tmpFile size=${tmpFile.length()}")
                if (cached.exists()) cached.delete()
                // renameTo can fail on some file systems, so the bytes are copied over and the
                // temp file is removed instead.
                if (!tmpFile.renameTo(cached)) {
                    // Fallback: copy + delete
                    tmpFile.inputStream().use { inp -> cached.outputStream().use { out -> inp.copyTo(out) } }
                    tmpFile.delete()
                }
                SecurityManager.devLog("downloadBgImage: final file exists=${cached.exists()} size=${cached.length()}")
                if (cached.exists() && cached.length() > 0) cached else null
            } catch (e: Exception) {
                SecurityManager.devLog("downloadBgImage error: ${e.javaClass.simpleName}: ${e.message}")
                null
            }
        }
    }

    /** Follow HTTP 3xx redirects manually. */
    private fun followRedirects(url: String, maxRedirects: Int = 5): HttpURLConnection? {
        var currentUrl = url
        repeat(maxRedirects) { i ->
            val conn = URL(currentUrl).openConnection() as HttpURLConnection
            conn.connectTimeout = 15_000
            conn.readTimeout = 30_000
            // HttpURLConnection's automatic redirects don't cross protocols, such as http to
            // https; handling them here lets such hops succeed.
            conn.instanceFollowRedirects = false
            conn.setRequestProperty("User-Agent", "Mozilla/5.0")
            conn.connect()

            val code = conn.responseCode
            SecurityManager.devLog("downloadBgImage: [$i] $currentUrl -> HTTP $code")

            when (code) {
                in 200..299 -> return conn
                in 300..399 -> {
                    val loc = conn.getHeaderField("Location")
                    if (loc.isNullOrBlank()) return null
                    currentUrl = if (loc.startsWith("http")) loc else URL(URL(currentUrl), loc).toString()
                    // The redirecting connection is closed before the loop opens the next one.
                    conn.disconnect()
                }
                else -> return null
            }
        }
        return null
    }

    // ── Helpers ────────────────────────────────────────────

    internal fun bitmapToBase64(bitmap: Bitmap): String {
        // The longer side is capped at 1920 and the aspect ratio kept. Example: 3840x2160 gives
        // scale min(0.5, 0.889) = 0.5, so the result is 1920x1080.
        val scaled = if (bitmap.width > 1920 || bitmap.height > 1920) {
            val scale = minOf(1920f / bitmap.width, 1920f / bitmap.height)
            Bitmap.createScaledBitmap(bitmap, (bitmap.width * scale).toInt(), (bitmap.height * scale).toInt(), true)
        } else bitmap
        val baos = ByteArrayOutputStream()
        // JPEG quality 85; NO_WRAP keeps the base64 text on one line with no line breaks.
        scaled.compress(Bitmap.CompressFormat.JPEG, 85, baos)
        return "data:image/jpeg;base64," + Base64.encodeToString(baos.toByteArray(), Base64.NO_WRAP)
    }

    /**
     * Every endpoint call goes through here and gets back the decoded response map, or null.
     */
    internal fun bgPost(url: String, params: Map<String, Any?>): Map<String, Any?>? {
        return SecureRequestHelper.postEncryptedBlocking(
            url, params, SecureRequestHelper.Options(logTag = "bgPostV3")
        )
    }
}
