/*
 * Stores article JSON on disk as files XOR-masked with a 32-byte SHA-256-derived key, plus one
 * Gson metadata record per article in SharedPreferences under "meta_{bookId}_{articleId}". Reads
 * and existence checks consult the metadata first: a non-permanent entry older than seven days
 * counts as expired, and its file and record are deleted on the spot. init also sweeps all expired
 * entries. Permanence lives only in the metadata, so pinning and unpinning never touch content.
 * init must run first; most public methods return early or empty until it has.
 */
package com.example.hutaoappv1.ui.reader_v2

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.Gson
import java.io.File
import java.security.MessageDigest

/**
 * 阅读器文章缓存管理
 *
 * 存储策略：
 * - 加密文件存储：经 XOR 混淆后存入私有目录
 * - 自动缓存：浏览过的文章缓存 7 天，到期自动清理
 * - 永久缓存：用户手动标记的文章永不自动清理
 */
object ArticleCache {

    private const val CACHE_DIR_NAME = "article_cache"
    private const val PREF_NAME = "article_cache_meta"
    /**
     * 7 × 24 × 60 × 60 × 1000 = 604,800,000 ms; an entry expires once its age strictly exceeds
     * this.
     */
    private const val AUTO_TTL_MS = 7L * 24 * 60 * 60 * 1000 // 7 天

    // XOR 加密密钥：固定种子的 SHA-256 摘要
    private val cacheKey: ByteArray by lazy {
        // SHA-256 always yields 32 bytes, so the mask repeats every 32 bytes of content.
        MessageDigest.getInstance("SHA-256")
            .digest("ARTICLE_CACHE_KEY_PLACEHOLDER".toByteArray())
    }

    /**
     * cachedAt starts the seven-day window and is the sort key for permanent listings.
     */
    data class CacheMeta(
        val bookId: Int,
        val articleId: Int,
        val cachedAt: Long,
        val isPermanent: Boolean,
        val articleTitle: String = "",
        val bookTitle: String = "",
        val bookCover: String = ""
    )

    data class BookInfo(
        val bookId: Int,
        val bookName: String,
        val bookCover: String,
        val authorName: String,
        val articleCount: Int,
        val chapters: List<ChapterItem>,
        val cachedAt: Long = System.currentTimeMillis()
    )

    data class ChapterItem(
        val articleId: Int,
        val articleTitle: String,
        val articleSort: Int
    )


    /**
     * Set only by init; isPermanent and removeCache reach them without an isInitialized check, so
     * they require init to have run.
     */
    private lateinit var cacheDir: File
    private lateinit var prefs: SharedPreferences
    private val gson = Gson()

    /**
     * cleanExpired runs last because it needs both prefs and cacheDir set.
     */
    fun init(context: Context) {
        prefs = context.applicationContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        cacheDir = File(context.applicationContext.filesDir, CACHE_DIR_NAME)
        if (!cacheDir.exists()) cacheDir.mkdirs()
        cleanExpired()
    }

    /** 缓存文章内容（加密存储，永久缓存永不过期；过短内容不入缓存） */
    fun cacheArticle(bookId: Int, articleId: Int, jsonData: String, permanent: Boolean = false, articleTitle: String = "", bookTitle: String = "", bookCover: String = "", contentLength: Int = -1) {
        if (!::prefs.isInitialized) return
        // 非永久缓存且内容长度已知并小于 100 时不入缓存
        if (!permanent && contentLength >= 0 && contentLength < 100) return
        try {
            val file = getCacheFile(bookId, articleId)
            // Content is written before metadata, so a failure in between leaves a file with no
            // record, which lookups treat as absent.
            file.writeBytes(encryptContent(jsonData))
            val existing = getMeta(bookId, articleId)
            // A permanent flag already on record survives re-caching with permanent = false.
            val isPerm = permanent || (existing?.isPermanent == true)
            // Blank titles and cover fall back to stored values, so a later call with fewer
            // details keeps earlier ones.
            val art = articleTitle.ifBlank { existing?.articleTitle ?: "" }
            val book = bookTitle.ifBlank { existing?.bookTitle ?: "" }
            val cover = bookCover.ifBlank { existing?.bookCover ?: "" }
            // cachedAt is reset on every write, so re-caching an article restarts its seven days.
            val meta = CacheMeta(bookId, articleId, System.currentTimeMillis(), isPerm, art, book, cover)
            prefs.edit().putString(metaKey(bookId, articleId), gson.toJson(meta)).commit()
        } catch (_: Exception) { }
    }

    /** 获取缓存命中的文章内容（解密，过期则返回 null） */
    fun getCachedArticle(bookId: Int, articleId: Int): String? {
        if (!::prefs.isInitialized) return null
        try {
            val meta = getMeta(bookId, articleId) ?: return null
            // Example: cached at T, read at T + 604,800,001 ms is one past the TTL, so file and
            // record are deleted and null returned.
            if (!meta.isPermanent && System.currentTimeMillis() - meta.cachedAt > AUTO_TTL_MS) {
                removeCacheEntry(bookId, articleId)
                return null
            }
            val file = getCacheFile(bookId, articleId)
            // A missing or empty file yields null even when the metadata is valid.
            if (file.exists() && file.length() > 0) return decryptContent(file.readBytes())
        } catch (_: Exception) { }
        return null
    }

    /** 判断文章是否已缓存（初始化前安全返回 false） */
    fun isCached(bookId: Int, articleId: Int): Boolean {
        if (!::prefs.isInitialized) return false
        val meta = getMeta(bookId, articleId) ?: return false
        if (!meta.isPermanent && System.currentTimeMillis() - meta.cachedAt > AUTO_TTL_MS) {
            removeCacheEntry(bookId, articleId)
            return false
        }
        // Unlike getCachedArticle, an existing empty file still counts as cached.
        return getCacheFile(bookId, articleId).exists()
    }

    /** 判断文章是否为永久缓存 */
    fun isPermanent(bookId: Int, articleId: Int): Boolean {
        return getMeta(bookId, articleId)?.isPermanent == true
    }

    /** 标记为永久缓存 */
    fun makePermanent(bookId: Int, articleId: Int) {
        if (!::prefs.isInitialized) return
        val meta = getMeta(bookId, articleId) ?: return
        if (!meta.isPermanent) {
            val updated = meta.copy(isPermanent = true)
            prefs.edit().putString(metaKey(bookId, articleId), gson.toJson(updated)).commit()
        }
    }

    /** 取消永久缓存，变回 7 天自动缓存（重置 cachedAt 使倒计时从取消时刻开始） */
    fun removePermanent(bookId: Int, articleId: Int) {
        if (!::prefs.isInitialized) return
        val meta = getMeta(bookId, articleId) ?: return
        if (meta.isPermanent) {
            // Example: unpinning eight days after caching sets cachedAt to now, so the article
            // gets seven more days instead of expiring at once.
            val updated = meta.copy(isPermanent = false, cachedAt = System.currentTimeMillis())
            prefs.edit().putString(metaKey(bookId, articleId), gson.toJson(updated)).commit()
        }
    }

    /** 删除缓存 */
    fun removeCache(bookId: Int, articleId: Int) {
        removeCacheEntry(bookId, articleId)
    }

    /** 获取所有永久缓存的文章列表 */
    fun getAllPermanentCaches(): List<CacheMeta> {
        if (!::prefs.isInitialized) return emptyList()
        val list = mutableListOf<CacheMeta>()
        prefs.all.keys.forEach { key ->
            try {
                val json = prefs.getString(key, null) ?: return@forEach
                val meta = gson.fromJson(json, CacheMeta::class.java) ?: return@forEach
                // Records whose file has vanished are left out but not removed.
                if (meta.isPermanent && getCacheFile(meta.bookId, meta.articleId).exists()) {
                    list.add(meta)
                }
            } catch (_: Exception) { }
        }
        // Newest first; since makePermanent leaves cachedAt unchanged, this is the last content
        // write time.
        return list.sortedByDescending { it.cachedAt }
    }

    /** 清理过期的非永久缓存（初始化前安全返回） */
    private fun cleanExpired() {
        if (!::prefs.isInitialized) return
        val now = System.currentTimeMillis()
        // Only keys starting with meta_ are checked, so book_info_ records are never swept.
        prefs.all.keys.toList().forEach { key ->
            if (!key.startsWith("meta_")) return@forEach
            try {
                val json = prefs.getString(key, null) ?: return@forEach
                val meta = gson.fromJson(json, CacheMeta::class.java) ?: return@forEach
                // Removal uses apply, so it is queued rather than written before the loop
                // continues.
                if (!meta.isPermanent && now - meta.cachedAt > AUTO_TTL_MS) {
                    getCacheFile(meta.bookId, meta.articleId).delete()
                    prefs.edit().remove(key).apply()
                }
            } catch (_: Exception) { }
        }
    }

    // ─── 内部方法 ───

    private fun getMeta(bookId: Int, articleId: Int): CacheMeta? {
        val json = prefs.getString(metaKey(bookId, articleId), null) ?: return null
        return try { gson.fromJson(json, CacheMeta::class.java) } catch (_: Exception) { null }
    }

    private fun removeCacheEntry(bookId: Int, articleId: Int) {
        getCacheFile(bookId, articleId).delete()
        // If the file delete fails the record is still removed, and the entry then reads as
        // absent.
        prefs.edit().remove(metaKey(bookId, articleId)).commit()
    }

    /**
     * The name depends only on the two ids, so caching the same article again overwrites its file.
     */
    private fun getCacheFile(bookId: Int, articleId: Int): File =
        File(cacheDir, "${bookId}_${articleId}.dat")

    private fun metaKey(bookId: Int, articleId: Int) = "meta_${bookId}_$articleId"

    // ─── 书籍信息缓存（用于离线章节列表） ───

    /** 缓存书籍目录信息 */
    fun cacheBookInfo(bookId: Int, info: BookInfo) {
        if (!::prefs.isInitialized) return
        try {
            val json = gson.toJson(info)
            // Book info has no expiry and is overwritten whole on each call.
            prefs.edit().putString("book_info_$bookId", json).commit()
        } catch (_: Exception) { }
    }

    /** 获取已缓存的书籍目录信息 */
    fun getCachedBookInfo(bookId: Int): BookInfo? {
        if (!::prefs.isInitialized) return null
        val json = prefs.getString("book_info_$bookId", null) ?: return null
        return try { gson.fromJson(json, BookInfo::class.java) } catch (_: Exception) { null }
    }

    // ─── XOR 加密/解密 ───

    private fun encryptContent(plainText: String): ByteArray {
        val bytes = plainText.toByteArray(Charsets.UTF_8)
        val key = cacheKey
        // Byte i is XORed with key[i % 32]; for example byte 33 uses key[1].
        return bytes.mapIndexed { i, b -> (b.toInt() xor key[i % key.size].toInt()).toByte() }.toByteArray()
    }

    private fun decryptContent(encrypted: ByteArray): String {
        val key = cacheKey
        // XOR is its own inverse, so the same key positions restore the UTF-8 bytes written by
        // encryptContent.
        val decrypted = encrypted.mapIndexed { i, b -> (b.toInt() xor key[i % key.size].toInt()).toByte() }.toByteArray()
        return String(decrypted, Charsets.UTF_8)
    }
}
