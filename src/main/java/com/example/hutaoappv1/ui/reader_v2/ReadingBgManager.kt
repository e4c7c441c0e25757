/*
 * Keeps the user's reading backgrounds in sync between a server, a SharedPreferences cache and
 * Compose state, and manages their image files on disk. init must run first: it binds the
 * preferences and the image directory, then restores bgList and currentBgItem from the cached
 * JSON. fetchBgList sends the stored version so the server can answer "unchanged", and applies any
 * new list to the state and the cache. uploadBg, editBg and deleteBg each post through bgPost. On
 * success, upload triggers a full refresh, while edit and delete patch bgList in place on the main
 * thread and re-save the cache. Image files are named bg_<id>.jpg, are shared by download, decode
 * and delete, and are downloaded through manual redirect handling into a temp file first.
 */
package com.example.hutaoappv1.ui.reader_v2

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.util.Base64
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import com.example.hutaoappv1.config.AppConfig
import com.example.hutaoappv1.data.model.UserSession
import com.example.hutaoappv1.security.SecureRequestHelper
import com.example.hutaoappv1.security.SecurityManager
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// ============================================================
// 阅读背景管理器 —— 单例
// 职责：本地缓存管理（SharedPreferences）、列表缓存读取、前台刷新
// ============================================================
object ReadingBgManager {

    /**
     * Three cache keys: the list as JSON, the last version string the server reported, and a total
     * count used to detect server-side additions or removals while the version stays the same.
     */
    private const val PREF_NAME = "reading_bg_cache"
    private const val KEY_DATA = "bg_data"
    private const val KEY_VERSION = "bg_version"
    private const val KEY_SERVER_TOTAL = "bg_server_total"

    /**
     * These lateinit fields are set only in init, so calling any other cache or file method before
     * init throws UninitializedPropertyAccessException.
     */
    private lateinit var prefs: SharedPreferences
    private lateinit var appContext: Context
    private val gson = Gson()

    /** 当前加载的背景列表 */
    val bgList = mutableStateListOf<ReadingBgItem>()

    /** 列表加载状态 */
    val isSyncing = mutableStateOf(false)

    /** 当前应用的背景（始终为 bgList 中 is_current==1 的那个） */
    val currentBgItem = mutableStateOf<ReadingBgItem?>(null)

    /** 背景图片文件目录 */
    private lateinit var bgImageDir: File

    // ─────────── 初始化 ───────────

    fun init(context: Context) {
        // The application context is held so that this process-wide object does not keep an
        // Activity alive.
        appContext = context.applicationContext
        prefs = appContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        bgImageDir = File(appContext.filesDir, "reading_bg_images").also { it.mkdirs() }

        // 从缓存加载列表
        val cached = loadFromCache()
        // An empty or unreadable cache leaves bgList and currentBgItem as they are instead of
        // clearing them.
        if (cached.isNotEmpty()) {
            bgList.clear()
            bgList.addAll(cached)
            currentBgItem.value = cached.firstOrNull { it.isCurrent == 1 }
        }
    }

    // ─────────── 缓存读写 ───────────

    private fun loadFromCache(): List<ReadingBgItem> {
        // A missing key and a JSON parse failure both yield an empty list, so a corrupt cache
        // behaves exactly like no cache.
        val raw = prefs.getString(KEY_DATA, null) ?: return emptyList()
        return try {
            val type = object : TypeToken<List<ReadingBgItem>>() {}.type
            gson.fromJson<List<ReadingBgItem>>(raw, type) ?: emptyList()
        } catch (e: Exception) {
            emptyList()
        }
    }

    /**
     * The total written here is the local list size. doFetchBgList later overwrites it with the
     * server's own total.
     */
    private fun saveToCache(list: List<ReadingBgItem>) {
        prefs.edit()
            .putString(KEY_DATA, gson.toJson(list))
            .putInt(KEY_SERVER_TOTAL, list.size)
            .apply()
    }

    // ─────────── 列表刷新（前台时调用） ───────────

    /**
     * 前台刷新：校验版本 → 只拉差异。
     * 有本地缓存且版本一致 → 返回数量变化时退回全量 → 否则跳过。
     */
    suspend fun fetchBgList() {
        // When logged out this returns before touching isSyncing, so the spinner state never
        // flips.
        if (!UserSession.isLoggedIn) return
        isSyncing.value = true
        try {
            // A non-empty bgList counts as having a cache. The network work runs on IO, and the
            // result is applied back on the caller's context.
            val result = withContext(Dispatchers.IO) { doFetchBgList(bgList.isNotEmpty()) }
            // A null result means either "unchanged" or a failed request. In both cases the
            // current list and the cache are kept.
            if (result != null) {
                bgList.clear()
                bgList.addAll(result)
                currentBgItem.value = result.firstOrNull { it.isCurrent == 1 }
                saveToCache(result)
            }
        } catch (e: Exception) {
            SecurityManager.devLog("fetchBgList error: ${e.message}")
        } finally {
            isSyncing.value = false
        }
    }

    /**
     * 拉取列表。
     * @param hasCache 本地是否有缓存（true→带 version 与 has_cache 参数）
     * @return 更新后列表，null 表示无需更新或请求失败
     */
    private fun doFetchBgList(hasCache: Boolean): List<ReadingBgItem>? {
        // The stored version defaults to an empty string, which disables the incremental request
        // below.
        val lastVersion = prefs.getString(KEY_VERSION, "") ?: ""

        val params = mutableMapOf<String, Any?>(
            "token" to UserSession.token,
            "merchant_id" to AppConfig.MERCHANT_ID,
            "site_id" to AppConfig.SITE_ID
        )

        // Both conditions are needed. With a populated list but no saved version, a plain request
        // without version parameters is sent.
        if (hasCache && lastVersion.isNotEmpty()) {
            params["version"] = lastVersion
            params["has_cache"] = true
        }

        val resp = bgPost("http://203.0.113.10:54726/api/app/an/a/api/reading_bg_list.php", params) ?: return null

        // Numeric fields are read as Double and converted. A missing or non-numeric code becomes
        // -1 and is treated as failure.
        val code = (resp["code"] as? Double)?.toInt() ?: -1
        if (code != 0) {
            SecurityManager.devLog("getBgList: code=$code msg=${resp["message"]}")
            return null
        }

        // A response without a data object is treated like a failure and returns null.
        val data = resp["data"] as? Map<String, Any?> ?: return null

        // A missing is_changed defaults to true, so the response is then parsed as a full list.
        val isChanged = data["is_changed"] as? Boolean ?: true
        val newVersion = data["version"] as? String ?: ""
        val serverTotal = (data["total"] as? Double)?.toInt() ?: 0

        if (!isChanged) {
            // 版本一致：检查后台数量是否变化
            val lastTotal = prefs.getInt(KEY_SERVER_TOTAL, -1)
            // The new total is stored before the comparison. The next call therefore compares
            // against this server total, not against the local list size.
            prefs.edit().putInt(KEY_SERVER_TOTAL, serverTotal).apply()

            // Example: with a cache, a stored total of 10 and a server total of 10, this returns
            // null. If the server reports 11, it re-fetches. A stored -1 (never saved) also
            // returns null.
            if (!hasCache || lastTotal < 0 || serverTotal == lastTotal) {
                // 本地无缓存、首次调用、或后台数量未变 → 保持本地不变
                return null
            }
            // 后台数量变化 → 退回全量拉取
            SecurityManager.devLog("getBgList: total changed $lastTotal->$serverTotal, re-fetching")
            // The nested call passes hasCache = false, so no version or has_cache parameters are
            // sent. If that answer is also "unchanged", the !hasCache check returns null, which
            // limits recursion to one level.
            return doFetchBgList(false)
        }

        // If the list is missing, the new version is not saved, so the next refresh repeats the
        // request.
        val listRaw = data["list"] as? List<Map<String, Any?>> ?: return null
        val result = listRaw.map { m -> parseBgItem(m) }

        // The version and total are committed only after the list has been parsed, keeping them
        // paired with the data that fetchBgList then caches.
        prefs.edit()
            .putString(KEY_VERSION, newVersion)
            .putInt(KEY_SERVER_TOTAL, serverTotal)
            .apply()

        SecurityManager.devLog("getBgList: got ${result.size} bgs, version=$newVersion")
        // sortedBy is stable, so items with equal sort values keep the server's order.
        return result.sortedBy { it.sort }
    }

    /**
     * Every field has a fallback (id 0, empty URL, not current, sort 0), so a malformed entry
     * still becomes an item instead of throwing.
     */
    private fun parseBgItem(m: Map<String, Any?>): ReadingBgItem {
        return ReadingBgItem(
            bgId = (m["bg_id"] as? Double)?.toInt() ?: 0,
            imgId = (m["img_id"] as? Double)?.toLong() ?: 0L,
            bgName = m["bg_name"] as? String ?: "自定义背景",
            bgUrl = m["bg_url"] as? String ?: "",
            isCurrent = (m["is_current"] as? Double)?.toInt() ?: 0,
            config = (m["config"] as? Map<String, Any?>)?.let {
                // Each config field falls back on its own. A missing config object gives the
                // BgConfig() defaults instead.
                BgConfig(
                    colorMode = it["colorMode"] as? String ?: "black",
                    blur = it["blur"] as? String ?: "none",
                    opacity = (it["opacity"] as? Double)?.toFloat() ?: 1f
                )
            } ?: BgConfig(),
            sort = (m["sort"] as? Double)?.toInt() ?: 0
        )
    }

    // ─────────── 背景上传 ───────────

    /**
     * 上传背景图片。
     * @param bitmap 背景图 Bitmap
     * @param bgName 背景名称
     * @param config 显示配置
     * @return true 成功
     */
    suspend fun uploadBg(
        bitmap: Bitmap,
        bgName: String = "自定义背景",
        config: BgConfig = BgConfig()
    ): Boolean {
        if (!UserSession.isLoggedIn) return false

        return withContext(Dispatchers.IO) {
            try {
                // The bitmap is scaled and encoded before any request is made. Encoding errors
                // land in the catch block and return false.
                val base64 = bitmapToBase64(bitmap)
                val configJson = gson.toJson(config)

                val params = mapOf(
                    "token" to UserSession.token,
                    "merchant_id" to AppConfig.MERCHANT_ID,
                    "site_id" to AppConfig.SITE_ID,
                    "image" to base64,
                    "bg_name" to bgName,
                    "config" to configJson
                )

                val resp = bgPost("http://203.0.113.10:54726/api/app/an/a/api/reading_bg_upload.php", params)
                    ?: return@withContext false
                val code = (resp["code"] as? Double)?.toInt() ?: -1
                if (code != 0) {
                    SecurityManager.devLog("uploadBg failed: ${resp["message"]}")
                    return@withContext false
                }
                SecurityManager.devLog("uploadBg success")
                // 上传后立即刷新列表（新项应显示在列表中）
                fetchBgList()
                true
            } catch (e: Exception) {
                SecurityManager.devLog("uploadBg error: ${e.message}")
                false
            }
        }
    }

    // ─────────── 背景编辑 ───────────

    /**
     * 编辑背景信息。
     * @return true 成功
     */
    suspend fun editBg(
        bgId: Int,
        bgName: String? = null,
        isCurrent: Int? = null,
        config: BgConfig? = null
    ): Boolean {
        if (!UserSession.isLoggedIn) return false

        return withContext(Dispatchers.IO) {
            try {
                val params = mutableMapOf<String, Any?>(
                    "token" to UserSession.token,
                    "merchant_id" to AppConfig.MERCHANT_ID,
                    "site_id" to AppConfig.SITE_ID,
                    "bg_id" to bgId
                )
                // Only non-null arguments are sent, so passing null leaves that server field
                // unchanged.
                if (bgName != null) params["bg_name"] = bgName
                if (isCurrent != null) params["is_current"] = isCurrent
                if (config != null) params["config"] = gson.toJson(config)

                val resp = bgPost("http://203.0.113.10:54726/api/app/an/a/api/reading_bg_edit.php", params)
                    ?: return@withContext false
                val code = (resp["code"] as? Double)?.toInt() ?: -1
                if (code != 0) {
                    SecurityManager.devLog("editBg failed: ${resp["message"]}")
                    return@withContext false
                }
                // 原地更新本地列表（避免重复下载后端数据）
                SecurityManager.devLog("editBg($bgId) success")
                // Compose state is mutated on the main thread. The network call above stays on IO.
                withContext(Dispatchers.Main) {
                    // Setting a current background keeps at most one item current. Example: A is
                    // current and B is chosen, so A becomes 0 and B becomes 1, and B keeps its
                    // config unless a new one is passed.
                    if (isCurrent == 1) {
                        for (i in bgList.indices) {
                            if (bgList[i].bgId == bgId) {
                                bgList[i] = bgList[i].copy(isCurrent = 1, config = config ?: bgList[i].config)
                            } else if (bgList[i].isCurrent == 1) {
                                bgList[i] = bgList[i].copy(isCurrent = 0)
                            }
                        }
                        // If bgId is not in the local list, currentBgItem ends up null even though
                        // the server accepted the edit.
                        currentBgItem.value = bgList.firstOrNull { it.bgId == bgId }
                    } else if (isCurrent == 0) {
                        // Clearing the current flag also drops currentBgItem, but only when it
                        // pointed at this id.
                        val idx = bgList.indexOfFirst { it.bgId == bgId }
                        if (idx >= 0) bgList[idx] = bgList[idx].copy(isCurrent = 0, config = config ?: bgList[idx].config)
                        if (currentBgItem.value?.bgId == bgId) currentBgItem.value = null
                    } else if (config != null) {
                        // 仅更新 config：直接更新本地，当前项同步刷新
                        val idx = bgList.indexOfFirst { it.bgId == bgId }
                        if (idx >= 0) {
                            // The config-only branch runs only when isCurrent is null. It
                            // refreshes currentBgItem so the reader sees the new colour, blur or
                            // opacity immediately.
                            bgList[idx] = bgList[idx].copy(config = config)
                            if (currentBgItem.value?.bgId == bgId) {
                                currentBgItem.value = bgList[idx]
                            }
                        }
                    }
                    // The rename runs after the branches above, so it is applied on top of
                    // whatever copy they produced.
                    if (bgName != null) {
                        val idx = bgList.indexOfFirst { it.bgId == bgId }
                        if (idx >= 0) bgList[idx] = bgList[idx].copy(bgName = bgName)
                    }
                    // 持久化到本地缓存
                    saveToCache(bgList.toList())
                }
                true
            } catch (e: Exception) {
                SecurityManager.devLog("editBg error: ${e.message}")
                false
            }
        }
    }

    // ─────────── 背景删除 ───────────

    /**
     * 删除背景。
     * @return true 成功
     */
    suspend fun deleteBg(bgId: Int): Boolean {
        if (!UserSession.isLoggedIn) return false

        return withContext(Dispatchers.IO) {
            try {
                val params = mapOf(
                    "token" to UserSession.token,
                    "merchant_id" to AppConfig.MERCHANT_ID,
                    "site_id" to AppConfig.SITE_ID,
                    "bg_id" to bgId
                )

                val resp = bgPost("http://203.0.113.10:54726/api/app/an/a/api/reading_bg_delete.php", params)
                    ?: return@withContext false
                val code = (resp["code"] as? Double)?.toInt() ?: -1
                if (code != 0) {
                    SecurityManager.devLog("deleteBg failed: ${resp["message"]}")
                    return@withContext false
                }
                // 同步移除本地列表 + 更新 currentBgItem + 持久化
                SecurityManager.devLog("deleteBg($bgId) success")
                withContext(Dispatchers.Main) {
                    // Whether the item was current must be read before removal, because it is gone
                    // afterwards.
                    val wasCurrent = bgList.firstOrNull { it.bgId == bgId }?.isCurrent == 1
                    bgList.removeAll { it.bgId == bgId }
                    if (wasCurrent) currentBgItem.value = null
                    saveToCache(bgList.toList())
                }
                // 同步删除本地图片文件
                File(bgImageDir, "bg_${bgId}.jpg").delete()
                // The local JPEG is deleted after the list update. A missing file is ignored
                // because delete() just returns false.
                true
            } catch (e: Exception) {
                SecurityManager.devLog("deleteBg error: ${e.message}")
                false
            }
        }
    }

    /** 设为当前背景（is_current=1） */
    suspend fun setCurrentBg(bgId: Int) {
        // Everything, including logging and local state, is delegated to editBg. Its Boolean
        // result is discarded.
        editBg(bgId, isCurrent = 1)
    }

    /** 取消当前背景（is_current=0） */
    suspend fun clearCurrentBg() {
        // Does nothing when no background is current.
        val current = currentBgItem.value ?: return
        editBg(current.bgId, isCurrent = 0)
    }

    // ─────────── 背景图片下载（静默，后台） ───────────

    /** 获取本地缓存的背景图文件 */
    fun getCachedImageFile(bgId: Int): File {
        // This is the single naming rule for cached images, used by download, decode and delete
        // alike.
        return File(bgImageDir, "bg_${bgId}.jpg")
    }

    /** 解码本地缓存的背景图为 Bitmap */
    fun decodeCachedBitmap(bgId: Int, maxDimension: Int = 2048): android.graphics.Bitmap? {
        return decodeBitmapFile(getCachedImageFile(bgId), maxDimension)
    }

    /**
     * 解码图片文件为 Bitmap，限制最大边长。
     * @param file 图片文件
     * @param maxDimension 最大边长（默认 2048）
     */
    fun decodeBitmapFile(file: File, maxDimension: Int = 2048): android.graphics.Bitmap? {
        // A missing or empty file returns null without calling the decoder.
        if (!file.exists() || file.length() <= 0) return null
        return try {
            val options = android.graphics.BitmapFactory.Options().apply {
                inJustDecodeBounds = true
            }
            // With inJustDecodeBounds set, this pass only fills outWidth and outHeight and
            // allocates no pixels.
            android.graphics.BitmapFactory.decodeFile(file.absolutePath, options)

            val w = options.outWidth
            val h = options.outHeight
            // A file that is not a decodable image leaves the dimensions non-positive, so it is
            // rejected here.
            if (w <= 0 || h <= 0) return null

            var sampleSize = 1
            // The sample size doubles until both sides fit. Example: a 5000x3000 image with a
            // maximum of 2048 gives 2500x1500 at 2, then 1250x750 at 4, so 4 is used.
            while (w / sampleSize > maxDimension || h / sampleSize > maxDimension) {
                sampleSize *= 2
            }

            val decodeOptions = android.graphics.BitmapFactory.Options().apply {
                this.inSampleSize = sampleSize
                // ARGB_8888 requests full colour depth for the downsampled result.
                this.inPreferredConfig = android.graphics.Bitmap.Config.ARGB_8888
            }
            android.graphics.BitmapFactory.decodeFile(file.absolutePath, decodeOptions)
        } catch (e: Exception) {
            SecurityManager.devLog("decodeBgBitmap error: ${e.javaClass.simpleName}: ${e.message}")
            null
        }
    }

    /**
     * 静默下载 bg_url 图片到本地。
     * - 缓存命中则直接返回
     * - 手动跟随重定向
     * - 先下载到临时文件，再替换正式缓存文件
     * @param bgUrl 背景 URL
     * @param bgId 背景 ID（用作缓存 key）
     * @return 下载成功的本地文件，失败返回 null
     */
    suspend fun downloadBgImage(bgUrl: String, bgId: Int): File? {
        // A cache hit depends only on bgId. If the same id later gets a new bgUrl, the old file is
        // still returned.
        val file = getCachedImageFile(bgId)
        // 缓存命中：文件存在且不为空
        if (file.exists() && file.length() > 0) return file

        return withContext(Dispatchers.IO) {
            try {
                SecurityManager.devLog("downloadBgImage: start bgId=$bgId url=$bgUrl")
                // Any non-2xx final status, missing Location header or exhausted redirects yields
                // null, and no file is written.
                val connection = followRedirects(bgUrl) ?: return@withContext null
                // 写入临时文件（避免下载中断覆盖已有有效文件）
                val tmpFile = File(bgImageDir, "bg_${bgId}.tmp")
                // The body goes to a .tmp file first, so an interrupted transfer never replaces a
                // good cached image.
                connection.inputStream.use { input ->
                    FileOutputStream(tmpFile).use { output ->
                        input.copyTo(output)
                    }
                }
                SecurityManager.devLog("downloadBgImage: tmpFile size=${tmpFile.length()}")
                // 替换正式缓存文件
                if (file.exists()) file.delete()
                // If rename fails, the temp file is copied byte by byte instead and then removed.
                if (!tmpFile.renameTo(file)) {
                    FileInputStream(tmpFile).use { input ->
                        FileOutputStream(file).use { output ->
                            input.copyTo(output)
                        }
                    }
                    tmpFile.delete()
                }
                SecurityManager.devLog("downloadBgImage: final file exists=${file.exists()} size=${file.length()}")
                // A zero-length result counts as failure even though the file exists.
                if (file.exists() && file.length() > 0) file else null
            } catch (e: Exception) {
                SecurityManager.devLog("downloadBgImage error: ${e.javaClass.simpleName}: ${e.message}")
                null
            }
        }
    }

    /**
     * 手动跟随 HTTP 重定向，最多请求 maxRedirects 次（默认 5）。
     * @return 最终 HTTP 2xx 的连接，未能取得有效内容返回 null
     */
    private fun followRedirects(initialUrl: String, maxRedirects: Int = 5): java.net.HttpURLConnection? {
        var currentUrl = initialUrl
        // Each iteration is one request, so maxRedirects = 5 allows at most five responses in
        // total.
        repeat(maxRedirects) { i ->
            val connection = (java.net.URL(currentUrl).openConnection() as java.net.HttpURLConnection)
            connection.connectTimeout = 15_000
            connection.readTimeout = 30_000
            // Automatic redirects are off so that every hop is handled, and logged, by this loop,
            // including redirects between protocols.
            connection.instanceFollowRedirects = false   // 手动处理重定向
            connection.setRequestProperty("User-Agent", "Mozilla/5.0")
            connection.connect()
            val code = connection.responseCode
            SecurityManager.devLog("downloadBgImage: [$i] $currentUrl -> HTTP $code")

            // 非重定向 → 直接返回
            if (code !in 300..399) {
                // Any non-3xx status ends the loop. Only a 2xx connection is returned, still open
                // for the caller to read.
                return if (code in 200..299) connection else null
            }
            // 重定向：读 Location 头继续
            val location = connection.getHeaderField("Location")
            if (location.isNullOrBlank()) {
                return null
            }
            // 绝对路径 vs 相对路径
            currentUrl = when {
                // The prefix also matches https. Anything else is resolved against the current
                // URL, so "/img/a.jpg" keeps the current host.
                location.startsWith("http") -> location
                else -> java.net.URL(java.net.URL(currentUrl), location).toString()
            }
            connection.disconnect()
        }
        // Reached only when all five responses were redirects.
        return null
    }

    // ─────────── 工具函数 ───────────

    /** 将 Bitmap 转为 Base64 字符串（JPEG 85%） */
    private fun bitmapToBase64(bitmap: Bitmap): String {
        // Example: 3840x2160 gives ratio min(0.5, 0.889) = 0.5, so the image becomes 1920x1080 and
        // the aspect ratio is preserved.
        val scaled = if (bitmap.width > 1920 || bitmap.height > 1920) {
            val ratio = minOf(1920f / bitmap.width, 1920f / bitmap.height)
            Bitmap.createScaledBitmap(
                bitmap,
                (bitmap.width * ratio).toInt(),
                (bitmap.height * ratio).toInt(),
                true
            )
        } else bitmap

        val baos = ByteArrayOutputStream()
        scaled.compress(Bitmap.CompressFormat.JPEG, 85, baos)
        // The encoded JPEG is sent as a data URI with NO_WRAP, so the string contains no line
        // breaks.
        return "data:image/jpeg;base64," + Base64.encodeToString(baos.toByteArray(), Base64.NO_WRAP)
    }

    // ─────────── 网络请求（使用统一加密 helper） ───────────

    // ============================================================
    // 加密请求 helper —— 委托给 SecureRequestHelper.postEncryptedBlocking
    // ============================================================
    private fun bgPost(url: String, params: Map<String, Any?>): Map<String, Any?>? {
        // Every server call goes through here. The callers treat a null map as a failed request.
        return SecureRequestHelper.postEncryptedBlocking(
            url,
            params,
            SecureRequestHelper.Options(logTag = "bgPostV2")
        )
    }
}
