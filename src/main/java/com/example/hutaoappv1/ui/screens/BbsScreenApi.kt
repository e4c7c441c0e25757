/*
 * Talks to the forum backend for the board screens. It fetches category and channel lists, paged
 * post lists, moderator lists and board rules, sends post likes, and formats relative time labels
 * and a local cache of post media. Every fetch runs on Dispatchers.IO, sends its fields through
 * bbsPost, and treats a numeric "code" of 0 as success; any other reply or a thrown exception
 * becomes null. For posts, likes, moderators and rules, a non-blank server message is first shown
 * as a toast on the main thread. Category and channel lists keep a version string and a JSON copy
 * in SharedPreferences, so loadCategoryCache can supply a list before the network answers. Numeric
 * fields are read as Double and converted, so a number arriving as another type falls back to the
 * field's default.
 */
package com.example.hutaoappv1.ui.screens

import android.content.Context
import android.content.SharedPreferences
import android.widget.Toast
import com.example.hutaoappv1.config.AppConfig
import com.example.hutaoappv1.data.model.UserSession
import com.example.hutaoappv1.security.SecureRequestHelper
import com.example.hutaoappv1.security.SecurityManager
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.text.SimpleDateFormat
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Stateless apart from the shared date formats below; every request field and cache location is
 * passed in by the caller.
 */
internal object BbsScreenApi {

    /**
     * Tried in this order by formatListRelativeTime. SimpleDateFormat.parse accepts a match on the
     * start of the text, so listing "yyyy-MM-dd" first would parse a full timestamp and silently
     * drop its time.
     */
    private val listDateFormats = arrayOf(
        SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()),
        SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()),
        SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
    )

    /**
     * One preferences file per parent category id, e.g. id 3 gives "bbs_channel_cache_3", so each
     * board keeps its own channel list and version under the same keys.
     */
    fun channelPrefs(context: Context, parentCateId: Int): SharedPreferences =
        context.getSharedPreferences("bbs_channel_cache_$parentCateId", Context.MODE_PRIVATE)

    /**
     * Answers an empty list when nothing is stored, when the JSON decodes to null or when it fails
     * to parse, so a damaged cache reads the same as no cache.
     */
    fun loadCategoryCache(prefs: SharedPreferences, gson: Gson): List<BbsCategoryItem> {
        val raw = prefs.getString("data", null) ?: return emptyList()
        return try {
            // The anonymous TypeToken subclass keeps the generic element type at runtime, so Gson
            // builds BbsCategoryItem objects instead of raw maps.
            val type = object : TypeToken<List<BbsCategoryItem>>() {}.type
            (gson.fromJson<List<BbsCategoryItem>>(raw, type) ?: emptyList()).sortedBy { it.sortOrder }
        } catch (_: Exception) {
            emptyList()
        }
    }

    /**
     * Writes under the "data" key that loadCategoryCache reads; apply() commits in the background
     * without blocking the IO thread.
     */
    private fun saveCategoryCache(prefs: SharedPreferences, gson: Gson, list: List<BbsCategoryItem>) {
        prefs.edit().putString("data", gson.toJson(list.sortedBy { it.sortOrder })).apply()
    }

    /**
     * Answers null both when the server reports no change and on any failure, so null alone does
     * not tell the two apart; only a changed list is returned and cached.
     */
    suspend fun fetchBbsCategories(
        prefs: SharedPreferences,
        gson: Gson,
        hasCache: Boolean
    ): List<BbsCategoryItem>? = withContext(Dispatchers.IO) {
        try {
            val url = "http://203.0.113.10:54726/api/app/an/a/api/bbs/bbs_category_list.php"
            val cachedVersion = prefs.getString("version", "") ?: ""
            val postData = mutableMapOf<String, Any?>()
            // The version is sent only when the caller says a cached list exists and a version is
            // stored, so the server cannot report "unchanged" against an empty cache.
            if (hasCache && cachedVersion.isNotEmpty()) {
                postData["version"] = cachedVersion
                postData["has_cache"] = true
            }
            val response = bbsPost(url, postData) ?: return@withContext null
            val code = (response["code"] as? Double)?.toInt()
            if (code != 0) return@withContext null
            @Suppress("UNCHECKED_CAST")
            val data = response["data"] as? Map<String, Any?> ?: return@withContext null
            // A reply without is_changed counts as changed, so it always yields and stores a fresh
            // list.
            val isChanged = (data["is_changed"] as? Boolean) ?: true
            // A missing version is stored as an empty string, and the next call then sends no
            // version at all, forcing a full list.
            val newVersion = (data["version"] as? String) ?: ""
            if (!isChanged) return@withContext null
            @Suppress("UNCHECKED_CAST")
            val listData = data["list"] as? List<Map<String, Any?>>
            // A missing list becomes an empty list, which still overwrites the cache together with
            // the new version.
            val list = listData?.map { parseCategory(it) }?.sortedBy { it.sortOrder } ?: emptyList()
            prefs.edit().putString("version", newVersion).apply()
            saveCategoryCache(prefs, gson, list)
            list
        } catch (e: Exception) {
            SecurityManager.devLog("fetchBbsCategories: ${e.message}")
            null
        }
    }

    /**
     * Same flow as fetchBbsCategories, but cate_id is always sent. It uses the same "version" and
     * "data" keys, so passing the channelPrefs file for parentCateId keeps each board's version
     * apart from the others.
     */
    suspend fun fetchBbsChannels(
        prefs: SharedPreferences,
        gson: Gson,
        parentCateId: Int,
        hasCache: Boolean
    ): List<BbsCategoryItem>? = withContext(Dispatchers.IO) {
        try {
            val url = "http://203.0.113.10:54726/api/app/an/a/api/bbs/bbs_sub_category_list.php"
            val cachedVersion = prefs.getString("version", "") ?: ""
            val postData = mutableMapOf<String, Any?>("cate_id" to parentCateId)
            if (hasCache && cachedVersion.isNotEmpty()) {
                postData["version"] = cachedVersion
                postData["has_cache"] = true
            }
            val response = bbsPost(url, postData) ?: return@withContext null
            val code = (response["code"] as? Double)?.toInt()
            if (code != 0) return@withContext null
            @Suppress("UNCHECKED_CAST")
            val data = response["data"] as? Map<String, Any?> ?: return@withContext null
            val isChanged = (data["is_changed"] as? Boolean) ?: true
            val newVersion = (data["version"] as? String) ?: ""
            if (!isChanged) return@withContext null
            @Suppress("UNCHECKED_CAST")
            val listData = data["list"] as? List<Map<String, Any?>>
            val list = listData?.map { parseCategory(it) }?.sortedBy { it.sortOrder } ?: emptyList()
            prefs.edit().putString("version", newVersion).apply()
            saveCategoryCache(prefs, gson, list)
            list
        } catch (e: Exception) {
            SecurityManager.devLog("fetchBbsChannels: ${e.message}")
            null
        }
    }

    /**
     * Requests one page of 20 posts. No cache is kept here, and the call answers null on failure
     * so the caller can tell an error from an empty page.
     */
    suspend fun fetchBbsPosts(
        context: Context,
        parentCateId: Int?,
        cateId: Int?,
        sortType: String,
        page: Int
    ): BbsPostListResult? = withContext(Dispatchers.IO) {
        try {
            val url = "http://203.0.113.10:54726/api/app/an/a/api/bbs/bbs_post_list.php"
            val postData = mutableMapOf<String, Any?>(
                "merchant_id" to AppConfig.MERCHANT_ID,
                "site_id" to AppConfig.SITE_ID,
                "sort_type" to sortType,
                "page" to page,
                "page_size" to 20
            )
            // Filters are sent only for positive ids, so null or 0 means no board or channel
            // filter.
            if (parentCateId != null && parentCateId > 0) {
                postData["parent_cate_id"] = parentCateId
            }
            if (cateId != null && cateId > 0) {
                postData["cate_id"] = cateId
            }
            // The token is attached only for a logged-in session with a non-blank token; otherwise
            // the request is anonymous.
            if (UserSession.isLoggedIn && UserSession.token.isNotBlank()) {
                postData["token"] = UserSession.token
            }

            val response = bbsPost(url, postData) ?: return@withContext null
            val code = (response["code"] as? Double)?.toInt()
            if (code != 0) {
                val msg = response["message"] as? String
                if (!msg.isNullOrBlank()) {
                    withContext(Dispatchers.Main) {
                        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
                    }
                }
                return@withContext null
            }

            @Suppress("UNCHECKED_CAST")
            val data = response["data"] as? Map<String, Any?> ?: return@withContext null
            // A reply without total_pages reads as a single page.
            val totalPages = (data["total_pages"] as? Double)?.toInt() ?: 1
            @Suppress("UNCHECKED_CAST")
            val listData = data["list"] as? List<Map<String, Any?>>
            val posts = listData?.map { parsePost(it) } ?: emptyList()
            BbsPostListResult(list = posts, totalPages = totalPages)
        } catch (e: Exception) {
            SecurityManager.devLog("fetchBbsPosts: ${e.message}")
            null
        }
    }

    /**
     * Sends a like (action 1) or unlike (action 0) for a post and answers the server's resulting
     * state.
     */
    suspend fun togglePostLikeAction(
        context: Context,
        targetId: Long,
        shouldLike: Boolean
    ): BbsListLikeActionResult? = withContext(Dispatchers.IO) {
        try {
            // Without a usable session the request is never sent: a login prompt toast is shown
            // and null returned.
            if (!UserSession.isLoggedIn || UserSession.token.isBlank()) {
                withContext(Dispatchers.Main) {
                    Toast.makeText(context, "请先登录", Toast.LENGTH_SHORT).show()
                }
                return@withContext null
            }
            val url = "http://203.0.113.10:54726/api/app/an/a/api/bbs/bbs_like.php"
            val postData = mapOf(
                "token" to UserSession.token,
                "merchant_id" to AppConfig.MERCHANT_ID,
                "site_id" to AppConfig.SITE_ID,
                "target_type" to 1, // 1=帖子
                "target_id" to targetId,
                "action" to if (shouldLike) 1 else 0
            )
            val response = bbsPost(url, postData) ?: return@withContext null
            val code = (response["code"] as? Double)?.toInt()
            if (code != 0) {
                val msg = response["message"] as? String
                if (!msg.isNullOrBlank()) {
                    withContext(Dispatchers.Main) {
                        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
                    }
                }
                return@withContext null
            }
            @Suppress("UNCHECKED_CAST")
            val data = response["data"] as? Map<String, Any?> ?: return@withContext null
            // Missing reply fields fall back to the request's own values, the target id and
            // shouldLike, except like_count, which becomes 0.
            BbsListLikeActionResult(
                targetId = (data["target_id"] as? Double)?.toLong() ?: targetId,
                likeCount = (data["like_count"] as? Double)?.toInt() ?: 0,
                isLiked = (data["is_liked"] as? Boolean) ?: shouldLike
            )
        } catch (e: Exception) {
            SecurityManager.devLog("togglePostLikeAction: ${e.message}")
            null
        }
    }

    suspend fun fetchBbsModerators(
        context: Context,
        parentCateId: Int
    ): List<BbsModeratorItem>? = withContext(Dispatchers.IO) {
        try {
            val url = "http://203.0.113.10:54726/api/app/an/a/api/bbs/bbs_mod_list.php"
            val postData = mapOf(
                "merchant_id" to AppConfig.MERCHANT_ID,
                "site_id" to AppConfig.SITE_ID,
                "cate_id" to parentCateId
            )
            val response = bbsPost(url, postData) ?: return@withContext null
            // A missing code becomes -1 here, while other fetches leave it null; both fail the !=
            // 0 test, so the outcome is the same.
            val code = (response["code"] as? Double)?.toInt() ?: -1
            if (code != 0) {
                val msg = response["message"] as? String
                if (!msg.isNullOrBlank()) {
                    withContext(Dispatchers.Main) {
                        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
                    }
                }
                return@withContext null
            }
            @Suppress("UNCHECKED_CAST")
            val data = response["data"] as? Map<String, Any?> ?: return@withContext null
            @Suppress("UNCHECKED_CAST")
            val listData = data["list"] as? List<Map<String, Any?>> ?: emptyList()
            listData.map {
                val uidRaw = it["uid"]
                // The uid may arrive as text or as a number. A Double goes through toLong first,
                // so 10000000.0 becomes "10000000", not "1.0E7"; any other type gives an empty
                // string.
                val uidStr = when (uidRaw) {
                    is String -> uidRaw
                    is Double -> uidRaw.toLong().toString()
                    is Int -> uidRaw.toString()
                    is Long -> uidRaw.toString()
                    else -> ""
                }
                BbsModeratorItem(
                    uid = uidStr,
                    nickname = (it["nickname"] as? String) ?: "",
                    avatar = (it["avatar"] as? String) ?: "",
                    role = (it["role"] as? Double)?.toInt() ?: 0,
                    roleName = (it["role_name"] as? String) ?: "",
                    isGlobal = (it["is_global"] as? Boolean) ?: false,
                    appointTime = (it["appoint_time"] as? String) ?: ""
                )
            }
        } catch (e: Exception) {
            SecurityManager.devLog("fetchBbsModerators: ${e.message}")
            null
        }
    }

    /**
     * Diff is in whole seconds and uses integer division. For example, 7500 seconds gives 7500 /
     * 3600 = 2 hours, and under 2592000 seconds (30 days) only month and day are shown. Blank text
     * gives the "just now" label, unparseable text is returned unchanged, and a time in the future
     * gives a negative diff and the "just now" label.
     */
    fun formatListRelativeTime(raw: String): String {
        if (raw.isBlank()) return "刚刚"
        // runCatching turns each parse failure into null, so the next pattern is tried before
        // giving up.
        val timestamp = listDateFormats.firstNotNullOfOrNull { runCatching { it.parse(raw) }.getOrNull() }
            ?: return raw
        val diff = (System.currentTimeMillis() - timestamp.time) / 1000
        return when {
            diff < 60 -> "刚刚"
            diff < 3600 -> "${diff / 60}分钟前"
            diff < 86400 -> "${diff / 3600}小时前"
            diff < 2592000 -> SimpleDateFormat("MM-dd", Locale.getDefault()).format(timestamp)
            else -> SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(timestamp)
        }
    }

    /**
     * Missing fields become 0 or an empty string, so a category without sort_order sorts together
     * with those at 0.
     */
    private fun parseCategory(map: Map<String, Any?>): BbsCategoryItem = BbsCategoryItem(
        cateId = (map["cate_id"] as? Double)?.toInt() ?: 0,
        name = map["name"] as? String ?: "",
        iconUrl = map["icon_url"] as? String ?: "",
        sortOrder = (map["sort_order"] as? Double)?.toInt() ?: 0
    )

    /**
     * Maps one post from the list reply. A missing author map yields an author with empty strings,
     * and a missing tags list yields no tags. is_top and is_essence are numeric flags true only
     * for 1, while is_liked and is_collected are booleans. readLevelMin defaults to 1, unlike the
     * counts, which default to 0. The author uid is read only as a string here.
     */
    private fun parsePost(map: Map<String, Any?>): BbsPostItem {
        @Suppress("UNCHECKED_CAST")
        val author = map["author"] as? Map<String, Any?>

        @Suppress("UNCHECKED_CAST")
        val tags = map["tags"] as? List<Map<String, Any?>> ?: emptyList()

        return BbsPostItem(
            postId = (map["post_id"] as? Double)?.toLong() ?: 0L,
            parentCateId = (map["parent_cate_id"] as? Double)?.toInt() ?: 0,
            cateId = (map["cate_id"] as? Double)?.toInt() ?: 0,
            title = map["title"] as? String ?: "",
            coverUrl = map["cover_url"] as? String ?: "",
            contentText = map["content_text"] as? String ?: "",
            readLevelMin = (map["read_level_min"] as? Double)?.toInt() ?: 1,
            viewCount = (map["view_count"] as? Double)?.toInt() ?: 0,
            likeCount = (map["like_count"] as? Double)?.toInt() ?: 0,
            replyCount = (map["reply_count"] as? Double)?.toInt() ?: 0,
            collectCount = (map["collect_count"] as? Double)?.toInt() ?: 0,
            isTop = ((map["is_top"] as? Double)?.toInt() ?: 0) == 1,
            isEssence = ((map["is_essence"] as? Double)?.toInt() ?: 0) == 1,
            createTime = map["createtime"] as? String ?: "",
            updateTime = map["updatetime"] as? String ?: "",
            author = BbsAuthor(
                uid = author?.get("uid") as? String ?: "",
                nickname = author?.get("nickname") as? String ?: "",
                avatar = author?.get("avatar") as? String ?: ""
            ),
            tags = tags.map { tagMap ->
                BbsTagItem(
                    id = (tagMap["id"] as? Double)?.toInt() ?: 0,
                    name = tagMap["name"] as? String ?: ""
                )
            },
            isLiked = (map["is_liked"] as? Boolean) ?: false,
            isCollected = (map["is_collected"] as? Boolean) ?: false
        )
    }

    /**
     * The rules sit one level deeper than in other replies, under data.data; if either map is
     * missing the call answers null.
     */
    suspend fun fetchBbsRules(
        context: Context,
        parentCateId: Int
    ): BbsCategoryRulesData? = withContext(Dispatchers.IO) {
        try {
            val url = "http://203.0.113.10:54726/api/app/an/a/api/bbs/bbs_rules.php"
            val postData = mapOf(
                "merchant_id" to AppConfig.MERCHANT_ID,
                "site_id" to AppConfig.SITE_ID,
                "cate_id" to parentCateId
            )
            val response = bbsPost(url, postData) ?: return@withContext null
            val code = (response["code"] as? Double)?.toInt() ?: -1
            if (code != 0) {
                val msg = response["message"] as? String
                if (!msg.isNullOrBlank()) {
                    withContext(Dispatchers.Main) {
                        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
                    }
                }
                return@withContext null
            }
            
            @Suppress("UNCHECKED_CAST")
            val dataOuter = response["data"] as? Map<String, Any?> ?: return@withContext null
            @Suppress("UNCHECKED_CAST")
            val data = dataOuter["data"] as? Map<String, Any?> ?: return@withContext null
            
            @Suppress("UNCHECKED_CAST")
            val rulesUpdateUser = data["rules_update_user"] as? Map<String, Any?>
            
            // A missing cate_id falls back to the requested parentCateId; a missing
            // rules_update_user leaves the updater name and avatar empty.
            BbsCategoryRulesData(
                cateId = (data["cate_id"] as? Double)?.toInt() ?: parentCateId,
                cateName = data["cate_name"] as? String ?: "",
                rules = data["rules"] as? String ?: "",
                updateNickname = rulesUpdateUser?.get("nickname") as? String ?: "",
                updateAvatar = rulesUpdateUser?.get("avatar") as? String ?: "",
                updateTime = data["rules_update_time"] as? String ?: ""
            )
        } catch (e: Exception) {
            SecurityManager.devLog("fetchBbsRules: ${e.message}")
            null
        }
    }

    /**
     * Every fetch here goes through this call. It blocks, which is why each caller wraps it in
     * Dispatchers.IO, and a null result is passed on as null by each fetch.
     */
    internal fun bbsPost(url: String, params: Map<String, Any?>): Map<String, Any?>? =
        SecureRequestHelper.postEncryptedBlocking(
            url = url,
            params = params,
            options = SecureRequestHelper.Options(logTag = "bookCirclePost")
        )
}

/** The cache file of a post's video or image fetched for playing ([resolveBbsVideoPlayUrl]). */
private fun bbsMediaCacheFile(context: Context, url: String, isVideo: Boolean): java.io.File =
    java.io.File(java.io.File(context.cacheDir, "bbs_media").apply { mkdirs() }, url.hashCode().toUInt().toString(16) + if (isVideo) ".mp4" else ".img")

/**
 * Fetches a post's video into the cache once and answers its local URI, reporting progress from 0 to
 * 1; a local URL, or one that can't be fetched, is answered as it is.
 */
internal suspend fun resolveBbsVideoPlayUrl(context: Context, url: String, onProgress: suspend (Float) -> Unit): String {
    // Anything that is not an http or https URL, such as a file URI, is played as it is without
    // fetching.
    if (!url.startsWith("http://") && !url.startsWith("https://")) return url
    val file = bbsMediaCacheFile(context, url, isVideo = true)
    // Length 0 covers both a missing file and an empty one, so only a nonempty file counts as
    // cached.
    if (file.length() == 0L) {
        val fetched = withContext(Dispatchers.IO) {
            runCatching {
                val conn = java.net.URL(com.example.hutaoappv1.config.AppConfig.resolveUrl(url)).openConnection()
                val total = conn.contentLengthLong
                // The download goes to a ".part" file renamed on completion, so an interrupted
                // fetch never leaves a partial file under the final name, where the length check
                // would treat it as cached.
                val part = java.io.File(file.path + ".part")
                conn.getInputStream().use { input ->
                    part.outputStream().use { out ->
                        val buffer = ByteArray(64 * 1024)
                        var done = 0L
                        while (true) {
                            val n = input.read(buffer)
                            if (n < 0) break
                            out.write(buffer, 0, n)
                            done += n
                            // Progress is reported only when the length is known. For example, the
                            // first 64 KiB buffer of a 32 MiB file gives about 0.002, and an
                            // unknown length (-1) gives no updates until the final 1.
                            if (total > 0) onProgress(done.toFloat() / total)
                        }
                    }
                }
                // The rename's boolean becomes the result, and any exception also becomes false;
                // on false the remote URL is returned so playback can still stream it.
                part.renameTo(file)
            }.getOrDefault(false)
        }
        if (!fetched) return url
    }
    // A cache hit also reports completion, so the progress shown always ends at 1.
    onProgress(1f)
    return android.net.Uri.fromFile(file).toString()
}

/** Saves a post's image or video to the gallery, from the cached copy when the player already fetched it. */
internal suspend fun saveBbsMediaToGalleryPreferCache(context: Context, url: String, isVideo: Boolean): Boolean {
    // It uses the same naming as the player, so a video the player already fetched is saved from
    // disk. An empty or absent file falls back to the remote URL.
    val cached = bbsMediaCacheFile(context, url, isVideo).takeIf { it.length() > 0L }
    return com.example.hutaoappv1.ui.screens.messages.saveMessagesMediaToGallery(context, cached?.path ?: url, isVideo)
}
