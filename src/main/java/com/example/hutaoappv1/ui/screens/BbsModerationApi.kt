/*
 * Wraps the forum moderation endpoints. Each public suspend function builds a parameter map from
 * the merchant and site ids in AppConfig, plus the session token where the action needs one,
 * switches to the IO dispatcher and sends the map through postForData. postForData sends the
 * encrypted request via bbsPostRaw, checks the response code and shows toasts on the main thread.
 * The fetch functions turn the loosely typed response map into model objects with the string, int,
 * long and bool readers, and parseReport fills gaps in nested objects from the report's top-level
 * fields. The action functions only report success as a Boolean, while loadCategoryIcon reads a
 * local SharedPreferences cache instead of the network.
 */
package com.example.hutaoappv1.ui.screens

import android.content.Context
import android.widget.Toast
import com.example.hutaoappv1.config.AppConfig
import com.example.hutaoappv1.data.model.UserSession
import com.example.hutaoappv1.security.SecureRequestHelper
import com.example.hutaoappv1.security.SecurityManager
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Holds no state of its own; every request reads UserSession.token when it runs, so a login or
 * logout between calls takes effect on the next request.
 */
internal object BbsModerationApi {

    /**
     * Returns null when there is no token, the request fails, the server code is non-zero or
     * "data" is not an object. A "data" object without "list" gives an empty list instead. Server
     * error messages are toasted because showErrorToast keeps its default, but success messages
     * are not.
     */
    suspend fun fetchModerators(context: Context, cateId: Int): List<ModerationMember>? {
        return withContext(Dispatchers.IO) {
            try {
                val response = postForData(
                    context,
                    "http://203.0.113.1:54726/api/app/an/a/api/bbs/bbs_mod_list.php",
                    mapOf(
                        "merchant_id" to AppConfig.MERCHANT_ID,
                        "site_id" to AppConfig.SITE_ID,
                        "cate_id" to cateId
                    ),
                    showSuccessToast = false
                ) ?: return@withContext null

                // The as? cast only checks that the value is a Map, not its key or value types, so
                // every field below is read through the tolerant readers.
                val data = response["data"] as? Map<String, Any?> ?: return@withContext null
                val list = data["list"] as? List<Map<String, Any?>> ?: emptyList()
                // role falls back to 0 when missing or non-numeric. is_global goes through bool,
                // so true, 1 and "1" all count as global.
                list.map { item ->
                    ModerationMember(
                        uid = string(item, "uid"),
                        nickname = string(item, "nickname"),
                        avatar = string(item, "avatar"),
                        role = int(item, "role", 0),
                        roleName = string(item, "role_name"),
                        isGlobal = bool(item, "is_global")
                    )
                }
            } catch (e: Exception) {
                // Exceptions raised while mapping, such as a list element that is not an object,
                // are logged here and become null rather than propagating to the caller.
                SecurityManager.devLog("fetchModerators: ${e.message}")
                null
            }
        }
    }

    /**
     * Error toasts are suppressed here, so a missing or rejected rules request fails silently with
     * null. Success toasts keep their default of off.
     */
    suspend fun fetchRules(context: Context, cateId: Int): ModerationRulesData? {
        return withContext(Dispatchers.IO) {
            try {
                val response = postForData(
                    context,
                    "http://203.0.113.1:54726/api/app/an/a/api/bbs/bbs_rules.php",
                    mapOf(
                        "merchant_id" to AppConfig.MERCHANT_ID,
                        "site_id" to AppConfig.SITE_ID,
                        "cate_id" to cateId
                    ),
                    showErrorToast = false
                ) ?: return@withContext null

                // The rules object is nested one level deeper inside the response's "data"
                val data = response["data"] as? Map<String, Any?> ?: return@withContext null
                // When "rules_update_user" is absent, updateNickname and updateAvatar become "".
                // cate_id falls back to the requested id, so "cate_id": "abc" with cateId 7 yields
                // 7.
                val rules = data["data"] as? Map<String, Any?> ?: return@withContext null
                val updateUser = rules["rules_update_user"] as? Map<String, Any?>
                ModerationRulesData(
                    cateId = int(rules, "cate_id", cateId),
                    cateName = string(rules, "cate_name"),
                    rules = string(rules, "rules"),
                    updateNickname = updateUser?.let { string(it, "nickname") }.orEmpty(),
                    updateAvatar = updateUser?.let { string(it, "avatar") }.orEmpty(),
                    updateTime = string(rules, "rules_update_time")
                )
            } catch (e: Exception) {
                SecurityManager.devLog("fetchRules: ${e.message}")
                null
            }
        }
    }

    /**
     * Pages are fixed at 30 items, and page defaults to 1.
     */
    suspend fun fetchReports(
        context: Context,
        cateId: Int,
        status: Int,
        targetType: Int?,
        page: Int = 1
    ): ModerationReportListResult? {
        return withContext(Dispatchers.IO) {
            try {
                val payload = mutableMapOf<String, Any?>(
                    "token" to UserSession.token,
                    "merchant_id" to AppConfig.MERCHANT_ID,
                    "site_id" to AppConfig.SITE_ID,
                    "cate_id" to cateId,
                    "status" to status,
                    "page" to page,
                    "page_size" to 30
                )
                // The target_type key is sent only for positive values. Passing null, 0 or a
                // negative number leaves the key out of the payload entirely.
                if (targetType != null && targetType > 0) payload["target_type"] = targetType

                val data = postForData(
                    context,
                    "http://203.0.113.1:54726/api/app/an/a/api/bbs/bbs_mod_report_list.php",
                    payload,
                    showSuccessToast = false
                ) ?: return@withContext null

                // total_pages defaults to 1 when it is missing or non-numeric, so a response
                // without it still reports one page, even when the list is empty.
                val pageInfo = data["data"] as? Map<String, Any?> ?: return@withContext null
                val totalPages = int(pageInfo, "total_pages", 1)
                val list = pageInfo["list"] as? List<Map<String, Any?>> ?: emptyList()
                ModerationReportListResult(
                    list = list.map { parseReport(it) },
                    totalPages = totalPages
                )
            } catch (e: Exception) {
                SecurityManager.devLog("fetchReports: ${e.message}")
                null
            }
        }
    }

    /**
     * Returns true only when postForData returned a map, which means a token was present, the
     * request came back and the code was 0. A non-blank server message is toasted on both success
     * and failure.
     */
    suspend fun handleReport(
        context: Context,
        reportId: Long,
        status: Int,
        handleResult: String
    ): Boolean {
        return withContext(Dispatchers.IO) {
            postForData(
                context,
                "http://203.0.113.1:54726/api/app/an/a/api/bbs/bbs_mod_report_handle.php",
                mapOf(
                    "token" to UserSession.token,
                    "merchant_id" to AppConfig.MERCHANT_ID,
                    "site_id" to AppConfig.SITE_ID,
                    "report_id" to reportId,
                    "status" to status,
                    "handle_result" to handleResult
                ),
                showSuccessToast = true
            ) != null
        }
    }

    /**
     * The action string is passed through unchanged. reason is included only when it is not blank,
     * so a whitespace-only reason is omitted rather than sent.
     */
    suspend fun postAction(context: Context, postId: Long, action: String, reason: String): Boolean {
        return withContext(Dispatchers.IO) {
            val payload = mutableMapOf<String, Any?>(
                "token" to UserSession.token,
                "merchant_id" to AppConfig.MERCHANT_ID,
                "site_id" to AppConfig.SITE_ID,
                "post_id" to postId,
                "action" to action
            )
            if (reason.isNotBlank()) payload["reason"] = reason
            postForData(
                context,
                "http://203.0.113.1:54726/api/app/an/a/api/bbs/bbs_mod_post_action.php",
                payload,
                showSuccessToast = true
            ) != null
        }
    }

    /**
     * Mirrors postAction but is keyed by reply_id and uses the reply endpoint.
     */
    suspend fun replyAction(context: Context, replyId: Long, action: String, reason: String): Boolean {
        return withContext(Dispatchers.IO) {
            val payload = mutableMapOf<String, Any?>(
                "token" to UserSession.token,
                "merchant_id" to AppConfig.MERCHANT_ID,
                "site_id" to AppConfig.SITE_ID,
                "reply_id" to replyId,
                "action" to action
            )
            if (reason.isNotBlank()) payload["reason"] = reason
            postForData(
                context,
                "http://203.0.113.1:54726/api/app/an/a/api/bbs/bbs_mod_reply_action.php",
                payload,
                showSuccessToast = true
            ) != null
        }
    }

    /**
     * The rules text is sent verbatim, including an empty string.
     */
    suspend fun editRules(context: Context, cateId: Int, rules: String): Boolean {
        return withContext(Dispatchers.IO) {
            postForData(
                context,
                "http://203.0.113.1:54726/api/app/an/a/api/bbs/bbs_mod_rules_edit.php",
                mapOf(
                    "token" to UserSession.token,
                    "merchant_id" to AppConfig.MERCHANT_ID,
                    "site_id" to AppConfig.SITE_ID,
                    "cate_id" to cateId,
                    "rules" to rules
                ),
                showSuccessToast = true
            ) != null
        }
    }

    /**
     * Reads a JSON list stored under key "data" in the "bbs_category_cache" preferences file and
     * runs synchronously on the calling thread. It returns "" when nothing is cached, when the
     * JSON does not parse, or when no item has this cateId.
     */
    fun loadCategoryIcon(context: Context, cateId: Int): String {
        val prefs = context.getSharedPreferences("bbs_category_cache", Context.MODE_PRIVATE)
        val json = prefs.getString("data", null) ?: return ""
        return try {
            // Generic types are erased at runtime, so Gson needs the full list type from TypeToken
            // to build ModerationCategoryCacheItem elements.
            val type = object : TypeToken<List<ModerationCategoryCacheItem>>() {}.type
            val list: List<ModerationCategoryCacheItem>? = Gson().fromJson(json, type)
            // Gson yields null for a JSON null document, and orEmpty covers that case. If cateIds
            // repeat, the first match wins.
            list.orEmpty().firstOrNull { it.cateId == cateId }?.iconUrl.orEmpty()
        } catch (_: Exception) {
            ""
        }
    }

    /**
     * Returns the whole response map, not its "data" field, when the code is 0, and null
     * otherwise. Error toasts are on by default and success toasts are off by default.
     */
    private suspend fun postForData(
        context: Context,
        url: String,
        data: Map<String, Any?>,
        showErrorToast: Boolean = true,
        showSuccessToast: Boolean = false
    ): Map<String, Any?>? {
        return withContext(Dispatchers.IO) {
            try {
                // No request is sent without a token, even for fetchModerators and fetchRules,
                // whose payloads carry no token. This toast appears whatever showErrorToast says.
                if (UserSession.token.isBlank()) {
                    withContext(Dispatchers.Main) { Toast.makeText(context, "请先登录", Toast.LENGTH_SHORT).show() }
                    return@withContext null
                }

                val response = bbsPostRaw(url, data) ?: return@withContext null
                // A missing or non-numeric code reads as -1 and counts as failure. A string "0"
                // counts as success because int parses numeric text.
                val code = int(response, "code", -1)
                if (code != 0) {
                    val message = string(response, "message")
                    // Toast needs a thread with a Looper, so each toast switches to Main and then
                    // returns to IO.
                    if (showErrorToast && !message.isNullOrBlank()) {
                        withContext(Dispatchers.Main) { Toast.makeText(context, message, Toast.LENGTH_SHORT).show() }
                    }
                    return@withContext null
                }

                val message = string(response, "message")
                if (showSuccessToast && !message.isNullOrBlank()) {
                    withContext(Dispatchers.Main) { Toast.makeText(context, message, Toast.LENGTH_SHORT).show() }
                }
                return@withContext response
            } catch (e: Exception) {
                // Exceptions from the encrypted request or from a toast are logged and become
                // null, so callers cannot tell them apart from a rejected request.
                SecurityManager.devLog("postForData: ${e.message}")
                return@withContext null
            }
        }
    }

    /**
     * Missing reporter and reported_user objects become empty maps, so parseUser returns a blank
     * user instead of null. handler stays null when absent.
     */
    private fun parseReport(map: Map<String, Any?>): ModerationReportItem {
        val targetPost = map["target_post"] as? Map<String, Any?> ?: emptyMap()
        val targetReply = map["target_reply"] as? Map<String, Any?> ?: emptyMap()
        val reportedUser = map["reported_user"] as? Map<String, Any?>
        val targetType = int(map, "target_type", 0)

        return ModerationReportItem(
            reportId = long(map, "report_id", 0L),
            targetType = targetType,
            status = int(map, "status", 0),
            reportType = int(map, "report_type", 0),
            reason = string(map, "reason"),
            createTime = string(map, "createtime").ifBlank { string(map, "create_time") },
            handleTime = string(map, "handle_time"),
            handleResult = string(map, "handle_result"),
            reporter = parseUser(map["reporter"] as? Map<String, Any?> ?: emptyMap()),
            reportedUser = parseUser(reportedUser ?: emptyMap()),
            handler = (map["handler"] as? Map<String, Any?>)?.let { parseUser(it) },
            targetPost = if (targetType == 1 || targetPost.isNotEmpty()) parseTargetPost(targetPost, map) else null,
            targetReply = if (targetType == 2 || targetReply.isNotEmpty()) parseTargetReply(targetReply, map) else null
        )
    }

    /**
     * post_id values that are missing or not positive fall back to the wrapper's target_id; for
     * example, post_id 0 with target_id 42 gives 42. status defaults to 1.
     */
    private fun parseTargetPost(targetMap: Map<String, Any?>, wrapper: Map<String, Any?>): ModerationTargetPost {
        val author = targetMap["author"] as? Map<String, Any?>
        return ModerationTargetPost(
            postId = long(targetMap, "post_id", 0L).takeIf { it > 0L } ?: long(wrapper, "target_id", 0L),
            title = string(targetMap, "title").ifBlank { string(wrapper, "target_title") },
            contentText = string(targetMap, "content_text").ifBlank { string(wrapper, "content_text") },
            coverUrl = string(targetMap, "cover_url"),
            author = parseUser(author ?: emptyMap(), wrapper["reported_user"] as? Map<String, Any?>),
            isTop = bool(targetMap, "is_top"),
            isEssence = bool(targetMap, "is_essence"),
            status = int(targetMap, "status", 1)
        )
    }

    /**
     * Only replyId falls back to the wrapper's target_id. postId stays 0 when missing, and
     * postTitle falls back to the nested "title" rather than to a wrapper field.
     */
    private fun parseTargetReply(targetMap: Map<String, Any?>, wrapper: Map<String, Any?>): ModerationTargetReply {
        val author = targetMap["author"] as? Map<String, Any?>
        return ModerationTargetReply(
            replyId = long(targetMap, "reply_id", 0L).takeIf { it > 0L } ?: long(wrapper, "target_id", 0L),
            postId = long(targetMap, "post_id", 0L),
            contentText = string(targetMap, "content_text").ifBlank { string(wrapper, "content_text") },
            postTitle = string(targetMap, "post_title").ifBlank { string(targetMap, "title") },
            author = parseUser(author ?: emptyMap(), wrapper["reported_user"] as? Map<String, Any?>),
            status = int(targetMap, "status", 1)
        )
    }

    /**
     * The fallback replaces the whole map only when map is empty, not field by field. An author of
     * {"uid":"5"} yields an empty nickname even if reported_user has one.
     */
    private fun parseUser(map: Map<String, Any?>, fallback: Map<String, Any?>? = null): ModerationUser {
        val source = if (map.isNotEmpty()) map else (fallback ?: emptyMap())
        return ModerationUser(
            uid = string(source, "uid"),
            nickname = string(source, "nickname"),
            avatar = string(source, "avatar")
        )
    }

    /** A field as text: numbers without a trailing ".0", null and missing as "". */
    internal fun string(map: Map<String, Any?>, key: String): String = when (val v = map[key]) {
        // Numbers parsed into a Map arrive as Double, so whole values drop the fraction: 12.0
        // gives "12", while 12.5 stays "12.5". Booleans become "true" or "false".
        null -> ""
        is Double -> if (v % 1.0 == 0.0) v.toLong().toString() else v.toString()
        else -> v.toString()
    }

    /** A numeric field (JSON numbers arrive as Double; numeric text is accepted too). */
    internal fun int(map: Map<String, Any?>, key: String, default: Int): Int = when (val v = map[key]) {
        is Number -> v.toInt()
        is String -> v.trim().toDoubleOrNull()?.toInt() ?: default
        is Boolean -> if (v) 1 else 0
        else -> default
    }

    /**
     * Numeric text is parsed through Double and truncated, so "7.9" gives 7. Unlike int, a Boolean
     * here returns the default.
     */
    internal fun long(map: Map<String, Any?>, key: String, default: Long): Long = when (val v = map[key]) {
        is Number -> v.toLong()
        is String -> v.trim().toDoubleOrNull()?.toLong() ?: default
        else -> default
    }

    /** true, a non-zero number or "1"/"true". */
    internal fun bool(map: Map<String, Any?>, key: String): Boolean = when (val v = map[key]) {
        is Boolean -> v
        is Number -> v.toInt() != 0
        is String -> v == "1" || v.equals("true", ignoreCase = true)
        else -> false
    }

    /**
     * This is a blocking call that relies on postForData having already moved to the IO
     * dispatcher. postForData treats a null result as failure without a toast.
     */
    private fun bbsPostRaw(url: String, params: Map<String, Any?>): Map<String, Any?>? {
        return SecureRequestHelper.postEncryptedBlocking(
            url = url,
            params = params,
            options = SecureRequestHelper.Options(
                logTag = "bbsModerationPost"
            )
        )
    }
}
