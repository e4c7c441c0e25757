/*
 * Stores article JSON as XOR-scrambled files under the app's files directory, and keeps
 * per-article metadata and per-book chapter lists as Gson JSON in one SharedPreferences file. init
 * must run first because it sets prefs and cacheDir. Until then, most public methods return early
 * with null, false, an empty list or no action. Entries that are not permanent expire 7 days after
 * cachedAt. Reads and isCached remove them lazily, and cleanExpired sweeps them during init. The
 * metadata key and the file name both come from bookId and articleId, so each article's file and
 * metadata stay paired.
 */
package com.example.hutaoappv1.ui.reader

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.Gson
import java.io.File
import java.security.MessageDigest

/** 文章缓存（自动 7 天过期 + 永久离线文章） */
object ArticleCache {

    /**
     * Saved as JSON under metaKey. cachedAt drives expiry only while isPermanent is false.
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

    data class ChapterItem(
        val articleId: Int,
        val articleTitle: String,
        val articleSort: Int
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

    private const val PREF_NAME = "article_cache_meta"
    private const val CACHE_DIR_NAME = "article_cache"
    /**
     * 7 × 24 × 60 × 60 × 1000 = 604,800,000 ms.
     */
    private const val AUTO_TTL_MS = 7L * 24 * 60 * 60 * 1000 // 7天
    private val gson = Gson()
    private lateinit var cacheDir: File

    // ─── 加密配置 ──────────────────────────────────────────
    private val cacheKey: ByteArray by lazy {
        val md = MessageDigest.getInstance("SHA-256")
        // A 32-byte SHA-256 digest of a fixed string, so the key is identical on every run and
        // files written earlier still decode.
        md.digest("ARTICLE_CACHE_KEY_PLACEHOLDER".toByteArray(Charsets.UTF_8))
    }

    private lateinit var prefs: SharedPreferences

    /** 在 Application 或首次使用前初始化 */
    fun init(context: Context) {
        prefs = context.applicationContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        cacheDir = File(context.applicationContext.filesDir, CACHE_DIR_NAME)
        if (!cacheDir.exists()) cacheDir.mkdirs()
        // 清理过期的自动缓存
        cleanExpired()
    }

    // ─── 自动缓存（阅读时自动保存，超时过期） ─────────────────

    fun cacheArticle(bookId: Int, articleId: Int, jsonData: String, permanent: Boolean = false,
                     articleTitle: String = "", bookTitle: String = "", bookCover: String = "",
                     contentLength: Int = -1) {
        if (!::prefs.isInitialized) return
        try {
            // 跳过过短内容 —— 不写入文件，不生成元数据
            if (!permanent && contentLength >= 0 && contentLength < 100) return
            val file = getCacheFile(bookId, articleId)
            file.writeBytes(encryptContent(jsonData))
            val existingMeta = getMeta(bookId, articleId)
            // Re-caching never demotes a permanent entry. Only removePermanent clears the flag.
            val keepPermanent = permanent || (existingMeta?.isPermanent == true)
            // cachedAt is reset on every write, which restarts the 7-day window. Blank title or
            // cover arguments fall back to the values stored before.
            val meta = CacheMeta(bookId, articleId, System.currentTimeMillis(), keepPermanent,
                articleTitle.ifBlank { existingMeta?.articleTitle ?: "" },
                bookTitle.ifBlank { existingMeta?.bookTitle ?: "" },
                bookCover.ifBlank { existingMeta?.bookCover ?: "" })
            // commit writes synchronously, so the metadata is persisted before the method returns.
            prefs.edit().putString(metaKey(bookId, articleId), gson.toJson(meta)).commit()
        } catch (_: Exception) {}
    }

    fun getCachedArticle(bookId: Int, articleId: Int): String? {
        if (!::prefs.isInitialized) return null
        return try {
            val meta = getMeta(bookId, articleId) ?: return null
            // 永久离线文章不受过期限制
            if (!meta.isPermanent) {
                val elapsed = System.currentTimeMillis() - meta.cachedAt
                // The comparison is strict, so an entry exactly 604,800,000 ms old is still
                // returned. An older one loses both its file and its metadata.
                if (elapsed > AUTO_TTL_MS) {
                    removeCacheEntry(bookId, articleId)
                    return null
                }
            }
            val file = getCacheFile(bookId, articleId)
            // Metadata can outlive its file. A missing or empty file counts as a miss but leaves
            // the metadata in place.
            if (!file.exists() || file.length() == 0L) return null
            decryptContent(file.readBytes())
        } catch (_: Exception) { null }
    }

    fun isCached(bookId: Int, articleId: Int): Boolean {
        if (!::prefs.isInitialized) return false
        val meta = getMeta(bookId, articleId) ?: return false
        if (!meta.isPermanent) {
            val elapsed = System.currentTimeMillis() - meta.cachedAt
            if (elapsed > AUTO_TTL_MS) { removeCacheEntry(bookId, articleId); return false }
        }
        // Unlike getCachedArticle, this check counts an empty file as cached.
        return getCacheFile(bookId, articleId).exists()
    }

    fun isPermanent(bookId: Int, articleId: Int): Boolean {
        val meta = getMeta(bookId, articleId) ?: return false
        return meta.isPermanent
    }

    // ─── 永久离线 API ────────────────────────────────────

    /** 将已有的自动缓存标记为永久 */
    fun makePermanent(bookId: Int, articleId: Int) {
        if (!::prefs.isInitialized) return
        val meta = getMeta(bookId, articleId) ?: return
        if (meta.isPermanent) return
        // cachedAt stays unchanged here. It matters again only if the entry is later made
        // non-permanent.
        val updated = meta.copy(isPermanent = true)
        prefs.edit()
            .putString(metaKey(bookId, articleId), gson.toJson(updated))
            .commit()
    }

    /** 取消永久离线，转为自动缓存（重新开始 7 天计时） */
    fun removePermanent(bookId: Int, articleId: Int) {
        if (!::prefs.isInitialized) return
        val meta = getMeta(bookId, articleId) ?: return
        if (!meta.isPermanent) return
        // Resetting cachedAt gives the entry a full 7 days from now. Without it, an entry cached
        // long ago would expire on the next read.
        val updated = meta.copy(isPermanent = false, cachedAt = System.currentTimeMillis())
        prefs.edit()
            .putString(metaKey(bookId, articleId), gson.toJson(updated))
            .commit()
    }

    // ─── 删除缓存 ────────────────────────────────────────

    fun removeCache(bookId: Int, articleId: Int) {
        removeCacheEntry(bookId, articleId)
    }

    /** 获取所有永久离线的缓存 */
    fun getAllPermanentCaches(): List<CacheMeta> {
        if (!::prefs.isInitialized) return emptyList()
        val result = mutableListOf<CacheMeta>()
        // Every key in the preferences file is tried, including book_info_ entries. Keys that fail
        // to parse, are not permanent or lack a file are skipped.
        for (key in prefs.all.keys) {
            try {
                val json = prefs.getString(key, null) ?: continue
                val meta = gson.fromJson(json, CacheMeta::class.java) ?: continue
                if (meta.isPermanent && getCacheFile(meta.bookId, meta.articleId).exists()) {
                    result.add(meta)
                }
            } catch (_: Exception) {}
        }
        // Newest first, by the time the article was last written or reset.
        return result.sortedByDescending { it.cachedAt }
    }

    // ─── 内部方法 ──────────────────────────────────────────

    private fun cleanExpired() {
        if (!::prefs.isInitialized) return
        val now = System.currentTimeMillis()
        // The key set is copied so that removing entries inside the loop does not disturb the
        // iteration.
        for (key in prefs.all.keys.toList()) {
            // Book-info entries share the file and are not article metadata, so they are kept.
            if (!key.startsWith("meta_")) continue
            try {
                val json = prefs.getString(key, null) ?: continue
                val meta = gson.fromJson(json, CacheMeta::class.java) ?: continue
                if (!meta.isPermanent && now - meta.cachedAt > AUTO_TTL_MS) {
                    getCacheFile(meta.bookId, meta.articleId).delete()
                    // apply persists asynchronously, unlike the commit calls elsewhere. The file
                    // is deleted first, whether or not that succeeds.
                    prefs.edit().remove(key).apply()
                }
            } catch (_: Exception) {}
        }
    }

    private fun getMeta(bookId: Int, articleId: Int): CacheMeta? {
        val key = metaKey(bookId, articleId)
        val json = prefs.getString(key, null) ?: return null
        return try { gson.fromJson(json, CacheMeta::class.java) } catch (_: Exception) { null }
    }

    private fun removeCacheEntry(bookId: Int, articleId: Int) {
        getCacheFile(bookId, articleId).delete()
        prefs.edit().remove(metaKey(bookId, articleId)).commit()
    }

    /**
     * For example, bookId 12 and articleId 345 give 12_345.dat, and metaKey gives meta_12_345.
     */
    private fun getCacheFile(bookId: Int, articleId: Int): File =
        File(cacheDir, "${bookId}_$articleId.dat")

    private fun metaKey(bookId: Int, articleId: Int): String = "meta_${bookId}_$articleId"

    // ─── 书籍目录缓存 ──────────────────────────────────────

    fun cacheBookInfo(bookId: Int, info: BookInfo) {
        if (!::prefs.isInitialized) return
        try {
            // The book_info_ prefix falls outside cleanExpired's meta_ filter, so chapter lists
            // never expire. BookInfo.cachedAt is stored but never checked.
            val key = "book_info_$bookId"
            prefs.edit().putString(key, gson.toJson(info)).commit()
        } catch (_: Exception) {}
    }

    fun getCachedBookInfo(bookId: Int): BookInfo? {
        if (!::prefs.isInitialized) return null
        val key = "book_info_$bookId"
        val json = prefs.getString(key, null) ?: return null
        return try { gson.fromJson(json, BookInfo::class.java) } catch (_: Exception) { null }
    }

    // ─── 加密/解密（XOR 混淆，密钥基于硬编码盐值） ──────────

    private fun encryptContent(plainText: String): ByteArray {
        val data = plainText.toByteArray(Charsets.UTF_8)
        val encrypted = ByteArray(data.size)
        for (i in data.indices) {
            // Each byte is XORed with the key byte at i mod 32, so byte 40 uses key[8]. The output
            // has the same length as the UTF-8 input.
            encrypted[i] = (data[i].toInt() xor cacheKey[i % cacheKey.size].toInt()).toByte()
        }
        return encrypted
    }

    private fun decryptContent(encrypted: ByteArray): String {
        val data = ByteArray(encrypted.size)
        for (i in encrypted.indices) {
            // XOR with the same key stream undoes encryptContent and restores the original UTF-8
            // bytes.
            data[i] = (encrypted[i].toInt() xor cacheKey[i % cacheKey.size].toInt()).toByte()
        }
        return String(data, Charsets.UTF_8)
    }
}
