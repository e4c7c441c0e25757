/*
 * Keeps an offline copy of novel chapters: each chapter's JSON is XOR-masked with a
 * SHA-256-derived key and written to "<bookId>_<articleId>.dat" under filesDir, while a
 * Gson-serialized CacheMeta for it is stored in SharedPreferences under
 * "meta_<bookId>_<articleId>". init must run first, since it sets the lateinit directory and
 * preferences and sweeps expired entries. Most public methods return early or give an empty result
 * until then. Reads check the metadata before the file and remove non-permanent entries older than
 * seven days. Book-level chapter lists are stored as JSON under "book_info_<bookId>" in the same
 * preferences file.
 */
package com.example.hutaoappv1.ui.reader_v3

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.Gson
import java.io.File
import java.security.MessageDigest

/**
 * 小说文章离线缓存
 *
 * - 正文经异或混淆后写入 filesDir 下的 CACHE_DIR_NAME 目录
 * - 元数据以 JSON 形式保存在 SharedPreferences 中
 * - 自动缓存 7 天后过期，永久缓存不过期，需手动清理
 */
object ArticleCache {

    private const val PREF_NAME = "article_cache_meta_v3"
    private const val CACHE_DIR_NAME = "article_cache_v3"
    /**
     * 7 days in milliseconds, 604,800,000; applies only to entries whose isPermanent is false.
     */
    private const val AUTO_TTL_MS = 7L * 24 * 60 * 60 * 1000  // 自动缓存 7 天

    private lateinit var cacheDir: File
    private lateinit var prefs: SharedPreferences
    private val gson = Gson()

    // ===== 初始化 =====

    fun init(context: Context) {
        prefs = context.applicationContext
            .getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        cacheDir = File(context.applicationContext.filesDir, CACHE_DIR_NAME)
        if (!cacheDir.exists()) cacheDir.mkdirs()
        // Runs on every init, so expired automatic entries are removed at startup as well as
        // lazily when read.
        cleanExpired()
    }

    // =========================================================================
    // 🔐 模糊加密 / 解密
    // =========================================================================

    private val cacheKey: ByteArray by lazy {
        val keyParts = "ARTICLE_CACHE_KEY_PLACEHOLDER"
        MessageDigest.getInstance("SHA-256").digest(keyParts.toByteArray(Charsets.UTF_8))
    }

    /**
     * Output has the same length as the UTF-8 bytes; byte i is XORed with key byte i % 32, so byte
     * 33 uses key byte 1.
     */
    private fun encryptContent(plainText: String): ByteArray {
        val plainBytes = plainText.toByteArray(Charsets.UTF_8)
        val encrypted = ByteArray(plainBytes.size)
        for (i in plainBytes.indices) {
            encrypted[i] = (plainBytes[i].toInt() xor cacheKey[i % cacheKey.size].toInt()).toByte()
        }
        return encrypted
    }

    /**
     * XOR is its own inverse, so applying the same key stream restores the UTF-8 bytes written by
     * encryptContent.
     */
    private fun decryptContent(encrypted: ByteArray): String {
        val decrypted = ByteArray(encrypted.size)
        for (i in encrypted.indices) {
            decrypted[i] = (encrypted[i].toInt() xor cacheKey[i % cacheKey.size].toInt()).toByte()
        }
        return String(decrypted, Charsets.UTF_8)
    }

    // =========================================================================
    // ✅ 公开 API
    // =========================================================================

    /**
     * 缓存文章（自动判断永久/临时，自动过滤空内容）
     *
     * @param contentLength 内容实际字符数（不含 HTML 标签），
     *   0-99 为占位空页会被丢弃，-1 表示未提供（直接放行）
     */
    fun cacheArticle(
        bookId: Int,
        articleId: Int,
        jsonData: String,
        permanent: Boolean = false,
        articleTitle: String = "",
        bookTitle: String = "",
        bookCover: String = "",
        contentLength: Int = -1
    ) {
        // Calls before init are silently ignored rather than failing on the lateinit field.
        if (!::prefs.isInitialized) return
        
        // 非永久缓存且明确传入的正文字数只有 0~99 时静默丢弃，
        // 不创建空的本地缓存文件和元数据记录
        if (!permanent && contentLength in 0..99) return

        // The file is written before the metadata, so a failure after the write can leave a .dat
        // file without a meta record; reads only find data through its meta record.
        try {
            val cacheFile = getCacheFile(bookId, articleId)
            cacheFile.writeBytes(encryptContent(jsonData))

            // 保存元数据
            val existing = getMeta(bookId, articleId)
            // Permanent status is sticky: once an entry is permanent, a later non-permanent write
            // keeps it permanent.
            val isPerm = permanent || (existing?.isPermanent == true)
            // cachedAt is reset on every write, restarting the 7-day window, and blank titles or
            // cover fall back to the stored values.
            val meta = CacheMeta(
                bookId = bookId,
                articleId = articleId,
                cachedAt = System.currentTimeMillis(),
                isPermanent = isPerm,
                articleTitle = articleTitle.ifBlank { existing?.articleTitle ?: "" },
                bookTitle = bookTitle.ifBlank { existing?.bookTitle ?: "" },
                bookCover = bookCover.ifBlank { existing?.bookCover ?: "" }
            )
            prefs.edit().putString(metaKey(bookId, articleId), gson.toJson(meta)).commit()
        } catch (_: Exception) {
            // 缓存失败不影响正常使用
        }
    }

    /**
     * 获取缓存
     */
    fun getCachedArticle(bookId: Int, articleId: Int): String? {
        if (!::prefs.isInitialized) return null
        try {
            val meta = getMeta(bookId, articleId) ?: return null

            // 自动缓存过期检查
            if (!meta.isPermanent) {
                val ttl = AUTO_TTL_MS
                // Example: an entry cached eight days ago gives a difference above 604,800,000 ms,
                // so both its file and its metadata are deleted.
                if (System.currentTimeMillis() - meta.cachedAt > ttl) {
                    // 自动过期，清理
                    removeCacheEntry(bookId, articleId)
                    return null
                }
            }

            val file = getCacheFile(bookId, articleId)
            // A missing or zero-length file counts as a miss even when metadata exists.
            if (!file.exists() || file.length() == 0L) return null

            return decryptContent(file.readBytes())
        } catch (_: Exception) {
            return null
        }
    }

    /**
     * 检查缓存是否存在
     */
    fun isCached(bookId: Int, articleId: Int): Boolean {
        if (!::prefs.isInitialized) return false
        val meta = getMeta(bookId, articleId) ?: return false

        if (!meta.isPermanent) {
            // When the entry has expired, the lambda runs, removes it and returns false from
            // isCached, so no exception is thrown in that case.
            require(!(System.currentTimeMillis() - meta.cachedAt > AUTO_TTL_MS)) {
                removeCacheEntry(bookId, articleId)
                return false
            }
        }
        // Only the file's existence is checked here; its length is not.
        return getCacheFile(bookId, articleId).exists()
    }

    /**
     * 是否为永久缓存
     */
    fun isPermanent(bookId: Int, articleId: Int): Boolean {
        val meta = getMeta(bookId, articleId) ?: return false
        return meta.isPermanent
    }

    /**
     * 设为永久缓存
     */
    fun makePermanent(bookId: Int, articleId: Int) {
        if (!::prefs.isInitialized) return
        val meta = getMeta(bookId, articleId) ?: return
        if (!meta.isPermanent) {
            val updated = meta.copy(isPermanent = true)
            prefs.edit().putString(metaKey(bookId, articleId), gson.toJson(updated)).commit()
        }
    }

    /**
     * 取消永久缓存
     */
    fun removePermanent(bookId: Int, articleId: Int) {
        if (!::prefs.isInitialized) return
        val meta = getMeta(bookId, articleId) ?: return
        if (meta.isPermanent) {
            // cachedAt is set to now, so a demoted entry gets a full 7 days before it expires.
            val updated = meta.copy(cachedAt = System.currentTimeMillis(), isPermanent = false)
            prefs.edit().putString(metaKey(bookId, articleId), gson.toJson(updated)).commit()
        }
    }

    /**
     * 手动删除单个缓存
     */
    fun removeCache(bookId: Int, articleId: Int) {
        removeCacheEntry(bookId, articleId)
    }

    /**
     * 获取所有永久缓存列表（按缓存时间倒序）
     */
    fun getAllPermanentCaches(): List<CacheMeta> {
        if (!::prefs.isInitialized) return emptyList()

        val result = mutableListOf<CacheMeta>()
        // 遍历所有缓存元数据，过滤出永久缓存
        val allEntries = prefs.all
        for (key in allEntries.keys) {
            try {
                val json = prefs.getString(key, null) ?: continue
                val meta = gson.fromJson(json, CacheMeta::class.java) ?: continue
                if (meta.isPermanent) {
                    // 检查文件是否真的存在
                    val file = getCacheFile(meta.bookId, meta.articleId)
                    if (file.exists()) {
                        result.add(meta)
                    }
                }
            } catch (_: Exception) {}
        }
        // Most recently written first.
        return result.sortedByDescending { it.cachedAt }
    }

    /**
     * 清理自动缓存中过期的文件
     */
    private fun cleanExpired() {
        if (!::prefs.isInitialized) return

        val now = System.currentTimeMillis()

        // 清理自动缓存中过期的
        val allEntries = prefs.all
        // Keys are copied to a list and only meta_ keys are examined, so book_info_ entries are
        // never touched here.
        for (key in allEntries.keys.toList()) {
            if (!key.startsWith("meta_")) continue
            try {
                val json = prefs.getString(key, null) ?: continue
                val meta = gson.fromJson(json, CacheMeta::class.java) ?: continue
                if (!meta.isPermanent && now - meta.cachedAt > AUTO_TTL_MS) {
                    getCacheFile(meta.bookId, meta.articleId).delete()
                    // apply is asynchronous, unlike the commit used elsewhere in this object.
                    prefs.edit().remove(key).apply()
                }
            } catch (_: Exception) {
                // 忽略
            }
        }
    }

    // =========================================================================
    // 🗄️ 内部存储操作
    // =========================================================================

    private fun getMeta(bookId: Int, articleId: Int): CacheMeta? {
        val json = prefs.getString(metaKey(bookId, articleId), null) ?: return null
        // Corrupt JSON is treated as no entry.
        return try { gson.fromJson(json, CacheMeta::class.java) } catch (_: Exception) { null }
    }

    private fun removeCacheEntry(bookId: Int, articleId: Int) {
        getCacheFile(bookId, articleId).delete()
        // The file and metadata are removed together, and a missing file is not an error.
        prefs.edit().remove(metaKey(bookId, articleId)).commit()
    }

    private fun getCacheFile(bookId: Int, articleId: Int): File {
        val fileName = "${bookId}_${articleId}.dat"
        return File(cacheDir, fileName)
    }

    /**
     * Must stay in step with the "meta_" prefix that cleanExpired filters on.
     */
    private fun metaKey(bookId: Int, articleId: Int): String = "meta_${bookId}_${articleId}"

    // =========================================================================
    // 📚 书籍信息缓存
    // =========================================================================

    data class BookInfo(
        val bookId: Int,
        val bookName: String,
        val bookCover: String,
        val authorName: String,
        val articleCount: Int,
        val chapters: List<ChapterItem>,
        val cachedAt: Long = System.currentTimeMillis()
    )

    /**
     * One chapter entry inside BookInfo, serialized with it as part of the same JSON string.
     */
    data class ChapterItem(
        val articleId: Int,
        val articleTitle: String,
        val articleSort: Int
    )

    /**
     * Overwrites any previous info for the book; it has no expiry, and its stored cachedAt is
     * taken from the object passed in.
     */
    fun cacheBookInfo(bookId: Int, info: BookInfo) {
        if (!::prefs.isInitialized) return
        try {
            val json = gson.toJson(info)
            prefs.edit().putString("book_info_$bookId", json).commit()
        } catch (_: Exception) { /* 缓存失败不影响正常使用 */ }
    }

    /**
     * Returns null before init, when nothing is stored, or when the JSON fails to parse.
     */
    fun getCachedBookInfo(bookId: Int): BookInfo? {
        if (!::prefs.isInitialized) return null
        val json = prefs.getString("book_info_$bookId", null) ?: return null
        return try { gson.fromJson(json, BookInfo::class.java) } catch (_: Exception) { null }
    }

    // =========================================================================
    // 📋 缓存元数据
    // =========================================================================

    data class CacheMeta(
        val bookId: Int,
        val articleId: Int,
        val cachedAt: Long,
        val isPermanent: Boolean,
        val articleTitle: String = "",
        val bookTitle: String = "",
        val bookCover: String = ""
    )
}
