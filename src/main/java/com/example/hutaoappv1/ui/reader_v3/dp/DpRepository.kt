/*
 * Wraps the comment endpoints (list, replies, submit, like, delete) as calls through
 * SecureRequestHelper, building each parameter map from the AppConfig merchant and site IDs plus
 * the session token. Every public method goes through post, which prefixes the base URL and turns
 * any thrown exception into null after a dev log. The two read methods return null unless the
 * response has a numeric code of 0 and a data map, then build pages through parseDpList and
 * parseDp. The three write methods return a Pair of a success flag and a message.
 */
package com.example.hutaoappv1.ui.reader_v3.dp

import com.example.hutaoappv1.config.AppConfig
import com.example.hutaoappv1.data.model.UserSession
import com.example.hutaoappv1.security.SecureRequestHelper
import com.example.hutaoappv1.security.SecurityManager

object DpRepository {

    private const val BASE_URL = "http://203.0.113.10:54726/"

    /**
     * Returns the decoded response map, or null if the helper throws. The exception text goes only
     * to devLog, so callers see every failure as the same null.
     */
    private fun post(path: String, params: Map<String, Any?>): Map<String, Any?>? {
        return try {
            SecureRequestHelper.postEncryptedBlocking(
                BASE_URL + path, params, SecureRequestHelper.Options(logTag = "DpRepoV2")
            )
        } catch (e: Exception) { SecurityManager.devLog("DpRepo post error: ${e.message}"); null }
    }

    /**
     * The token is added only when non-blank, so a signed-out user can still list comments. A
     * locateDpId above 0 sends dp_id so the server can locate that comment, and 0 or less leaves
     * it out. Server values override the requested page, pageSize and dpIdx when present. For
     * example, a request for page 3 that gets back "page": 2.0 yields DpPage.page = 2.
     */
    fun getDps(articleId: Int, dpIdx: Int, page: Int = 1, pageSize: Int = 20, sortType: Int = 0, locateDpId: Int = 0): DpPage? {
        val params = mutableMapOf<String, Any>(
            "merchant_id" to AppConfig.MERCHANT_ID,
            "site_id" to AppConfig.SITE_ID,
            "article_id" to articleId,
            "dp_idx" to dpIdx,
            "page" to page,
            "page_size" to pageSize,
            "sort_type" to sortType
        )
        if (UserSession.token.isNotBlank()) params["token"] = UserSession.token
        if (locateDpId > 0) params["dp_id"] = locateDpId
        val resp = post("api/app/an/a/api/get_dp.php", params) ?: return null
        // Numbers arrive as Double here. A missing or non-Double code returns null, just as a
        // non-zero code does.
        val code = (resp["code"] as? Double)?.toInt() ?: return null
        if (code != 0) return null
        val data = resp["data"] as? Map<String, Any?> ?: return null
        return DpPage(
            total = (data["total"] as? Double)?.toInt() ?: 0,
            page = (data["page"] as? Double)?.toInt() ?: page,
            pageSize = (data["page_size"] as? Double)?.toInt() ?: pageSize,
            totalPages = (data["total_pages"] as? Double)?.toInt() ?: 0,
            dpIdx = (data["dp_idx"] as? Double)?.toInt() ?: dpIdx,
            dps = parseDpList(data["dps"])
        )
    }

    /**
     * Follows getDps for the replies under one parent comment, with a default page size of 50 and
     * no sort type. dpIdx falls back to 0 because none is sent in the request.
     */
    fun getReplies(articleId: Int, parentDpId: Int, page: Int = 1, pageSize: Int = 50, locateDpId: Int = 0): DpReplyPage? {
        val params = mutableMapOf<String, Any>(
            "merchant_id" to AppConfig.MERCHANT_ID,
            "site_id" to AppConfig.SITE_ID,
            "article_id" to articleId,
            "parent_dp_id" to parentDpId,
            "page" to page,
            "page_size" to pageSize
        )
        if (UserSession.token.isNotBlank()) params["token"] = UserSession.token
        if (locateDpId > 0) params["dp_id"] = locateDpId
        val resp = post("api/app/an/a/api/get_dp_replies.php", params) ?: return null
        val code = (resp["code"] as? Double)?.toInt() ?: return null
        if (code != 0) return null
        val data = resp["data"] as? Map<String, Any?> ?: return null
        return DpReplyPage(
            total = (data["total"] as? Double)?.toInt() ?: 0,
            page = (data["page"] as? Double)?.toInt() ?: page,
            pageSize = (data["page_size"] as? Double)?.toInt() ?: pageSize,
            totalPages = (data["total_pages"] as? Double)?.toInt() ?: 0,
            parentDpId = (data["parent_dp_id"] as? Double)?.toInt() ?: parentDpId,
            dpIdx = (data["dp_idx"] as? Double)?.toInt() ?: 0,
            replies = parseDpList(data["replies"])
        )
    }

    /**
     * The token is sent even when blank. A missing code becomes -1, so the flag is false. The
     * message is the server's string when there is one, otherwise fixed fallback text.
     */
    fun submitDp(articleId: Int, dpIdx: Int, content: String, parentId: Int = 0): Pair<Boolean, String> {
        val params = mutableMapOf<String, Any>(
            "token" to UserSession.token,
            "merchant_id" to AppConfig.MERCHANT_ID,
            "site_id" to AppConfig.SITE_ID,
            "article_id" to articleId,
            "dp_idx" to dpIdx,
            "content" to content
        )
        // A parentId above 0 makes the submission a reply, and 0 posts a top-level comment.
        if (parentId > 0) params["parent_id"] = parentId
        val resp = post("api/app/an/a/api/submit_dp.php", params) ?: return Pair(false, "网络错误")
        val code = (resp["code"] as? Double)?.toInt() ?: -1
        val msg = resp["message"] as? String ?: "提交失败"
        return Pair(code == 0, msg)
    }

    /**
     * action is 1 to like and 0 to unlike. The result is built like submitDp's, with its own
     * fallback text.
     */
    fun likeDp(articleId: Int, dpId: Int, like: Boolean): Pair<Boolean, String> {
        val resp = post("api/app/an/a/api/like_dp.php", mapOf(
            "token" to UserSession.token,
            "merchant_id" to AppConfig.MERCHANT_ID,
            "site_id" to AppConfig.SITE_ID,
            "article_id" to articleId,
            "dp_id" to dpId,
            "action" to if (like) 1 else 0
        )) ?: return Pair(false, "网络错误")
        val code = (resp["code"] as? Double)?.toInt() ?: -1
        val msg = resp["message"] as? String ?: "操作失败"
        return Pair(code == 0, msg)
    }

    /**
     * Same request and result pattern as likeDp, identifying the comment only by articleId and
     * dpId.
     */
    fun deleteDp(articleId: Int, dpId: Int): Pair<Boolean, String> {
        val resp = post("api/app/an/a/api/delete_dp.php", mapOf(
            "token" to UserSession.token,
            "merchant_id" to AppConfig.MERCHANT_ID,
            "site_id" to AppConfig.SITE_ID,
            "article_id" to articleId,
            "dp_id" to dpId
        )) ?: return Pair(false, "网络错误")
        val code = (resp["code"] as? Double)?.toInt() ?: -1
        val msg = resp["message"] as? String ?: "删除失败"
        return Pair(code == 0, msg)
    }

    /**
     * A non-list value gives an empty list. Entries that parseDp rejects are dropped rather than
     * failing the whole page.
     */
    private fun parseDpList(raw: Any?): List<DpItem> {
        val list = raw as? List<*> ?: return emptyList()
        return list.mapNotNull { parseDp(it as Map<String, Any?>) }
    }

    /**
     * dp_id is the only required field, and without a Double dp_id the entry is discarded. Other
     * fields default to 0, "" or false. parentId and locateTargetType stay null when absent, so a
     * missing parent is distinguishable from parent 0. locate_target_dp_id accepts any Number,
     * while the other numeric fields need a Double.
     */
    private fun parseDp(m: Map<String, Any?>): DpItem? {
        val dpId = (m["dp_id"] as? Double)?.toInt() ?: return null
        val badgeMap = m["badge"] as? Map<String, Any?>
        return DpItem(
            dpId = dpId,
            articleId = (m["article_id"] as? Double)?.toInt() ?: 0,
            uid = m["uid"]?.toString() ?: "",
            parentId = (m["parent_id"] as? Double)?.toInt(),
            dpIdx = (m["dp_idx"] as? Double)?.toInt() ?: 0,
            content = m["content"] as? String ?: "",
            status = (m["status"] as? Double)?.toInt() ?: 0,
            reason = m["reason"] as? String ?: "",
            createtime = m["createtime"] as? String ?: "",
            likes = (m["likes"] as? Double)?.toInt() ?: 0,
            replys = (m["replys"] as? Double)?.toInt() ?: 0,
            nickname = m["nickname"] as? String ?: "",
            avatar = m["avatar"] as? String ?: "",
            local = m["local"] as? String ?: "",
            badge = badgeMap?.let {
                // A badge is built only when the badge field is a map, with blank name or icon for
                // missing keys. Otherwise badge stays null.
                DpBadgeInfo(
                    name = it["name"] as? String ?: "",
                    icon = it["icon"] as? String ?: ""
                )
            },
            isLiked = m["is_liked"] as? Boolean ?: false,
            isOwn = m["is_own"] as? Boolean ?: false,
            isLocatedRoot = m["is_located_root"] as? Boolean ?: false,
            locateTargetDpId = (m["locate_target_dp_id"] as? Number)?.toInt() ?: 0,
            locateTargetType = m["locate_target_type"]?.toString(),
            isLocatedReply = m["is_located_reply"] as? Boolean ?: false
        )
    }
}
