/*
 * Fetches and changes the comment-style items (弹幕) attached to an article: paged top-level lists,
 * paged replies under a parent, and submit, like and delete. Each public method builds a parameter
 * map with the merchant and site ids from AppConfig plus the session token, then sends it through
 * the private post helper. A response counts as successful only when its "code" is 0. Read methods
 * return null on any failure and turn the "data" object into page objects through parseDpList and
 * parseDp. Write methods return a success flag with the server's message, or a fixed fallback
 * text.
 */
package com.example.hutaoappv1.ui.reader_v2.dp

import com.example.hutaoappv1.config.AppConfig
import com.example.hutaoappv1.data.model.UserSession
import com.example.hutaoappv1.security.SecureRequestHelper
import com.example.hutaoappv1.security.SecurityManager

/**
 * 弹幕数据仓库
 * 所有请求走 SecureRequestHelper 加密
 */
object DpRepository {

    /** 后端基础地址 */
    private const val BASE =
        "http://203.0.113.10:54726/"

    // ========== 内部通用 POST（加密） ==========

    private fun post(path: String, params: Map<String, Any?>): Map<String, Any?>? {
        // BASE already ends with a slash, so every path passed in must not start with one.
        val url = BASE + path
        return try {
            @Suppress("UNCHECKED_CAST")
            SecureRequestHelper.postEncryptedBlocking(url, params,
                SecureRequestHelper.Options(logTag = "DpRepoV2"))
        } catch (e: Exception) {
            // Every exception is logged and turned into null, so callers cannot tell a transport
            // error from a parse error; they treat both as a network failure.
            SecurityManager.devLog("DpRepo post error: ${e.message}")
            null
        }
    }

    // ========== 读取弹幕列表 ==========

    fun getDps(
        articleId: Int,
        dpIdx: Int,
        page: Int = 1,
        pageSize: Int = 20,
        sortType: Int = 0,
        locateDpId: Int = 0,
    ): DpPage? {
        val params = mutableMapOf<String, Any?>(
            "merchant_id" to AppConfig.MERCHANT_ID,
            "site_id" to AppConfig.SITE_ID,
            "article_id" to articleId,
            "dp_idx" to dpIdx,
            "page" to page,
            "page_size" to pageSize,
            "sort_type" to sortType,
        )
        // The token is sent only when one is present, so a reader with no session can still load
        // the list.
        if (UserSession.token.isNotBlank()) {
            params["token"] = UserSession.token
        }
        // A locateDpId of 0 or below means no item is being located, and dp_id is left out of the
        // request entirely.
        if (locateDpId > 0) {
            params["dp_id"] = locateDpId
        }

        val resp = post("api/app/an/a/api/get_dp.php", params) ?: return null
        @Suppress("UNCHECKED_CAST")
        val code = resp["code"] as? Double
        // The code field is read only as a Double. If it is missing or of another type,
        // null.toInt() is null, which is not 0, so the call fails; for example, 0.0 passes and 1.0
        // fails.
        if (code?.toInt() != 0) return null

        @Suppress("UNCHECKED_CAST")
        val data = resp["data"] as? Map<String, Any?> ?: return null
        // When the server omits page, page_size or dp_idx, the values the caller asked for are
        // used instead. total and totalPages fall back to 0.
        return DpPage(
            total = (data["total"] as? Double)?.toInt() ?: 0,
            page = (data["page"] as? Double)?.toInt() ?: page,
            pageSize = (data["page_size"] as? Double)?.toInt() ?: pageSize,
            totalPages = (data["total_pages"] as? Double)?.toInt() ?: 0,
            dpIdx = (data["dp_idx"] as? Double)?.toInt() ?: dpIdx,
            dps = parseDpList(data["dps"]),
        )
    }

    // ========== 读取评论回复 ==========

    fun getReplies(
        articleId: Int,
        parentDpId: Int,
        page: Int = 1,
        pageSize: Int = 50,
        locateDpId: Int = 0,
    ): DpReplyPage? {
        val params = mutableMapOf<String, Any?>(
            "merchant_id" to AppConfig.MERCHANT_ID,
            "site_id" to AppConfig.SITE_ID,
            "article_id" to articleId,
            "parent_dp_id" to parentDpId,
            "page" to page,
            "page_size" to pageSize,
        )
        if (UserSession.token.isNotBlank()) {
            params["token"] = UserSession.token
        }
        if (locateDpId > 0) {
            params["dp_id"] = locateDpId
        }

        val resp = post("api/app/an/a/api/get_dp_replies.php", params) ?: return null
        @Suppress("UNCHECKED_CAST")
        val code = resp["code"] as? Double
        if (code?.toInt() != 0) return null

        @Suppress("UNCHECKED_CAST")
        val data = resp["data"] as? Map<String, Any?> ?: return null
        // Unlike getDps, no dpIdx is passed in here, so dpIdx falls back to 0 when the server
        // omits it.
        return DpReplyPage(
            total = (data["total"] as? Double)?.toInt() ?: 0,
            page = (data["page"] as? Double)?.toInt() ?: page,
            pageSize = (data["page_size"] as? Double)?.toInt() ?: pageSize,
            totalPages = (data["total_pages"] as? Double)?.toInt() ?: 0,
            parentDpId = (data["parent_dp_id"] as? Double)?.toInt() ?: parentDpId,
            dpIdx = (data["dp_idx"] as? Double)?.toInt() ?: 0,
            replies = parseDpList(data["replies"]),
        )
    }

    // ========== 提交弹幕/评论 ==========

    /**
     * @return Pair(成功?, 消息)
     */
    fun submitDp(
        articleId: Int,
        dpIdx: Int,
        content: String,
        parentId: Int = 0,
    ): Pair<Boolean, String> {
        // Writes always send the token, even when it is blank, and leave the server to reject the
        // request.
        val params = mutableMapOf<String, Any?>(
            "token" to UserSession.token,
            "merchant_id" to AppConfig.MERCHANT_ID,
            "site_id" to AppConfig.SITE_ID,
            "article_id" to articleId,
            "dp_idx" to dpIdx,
            "content" to content,
        )
        // A parentId of 0 posts a top-level item; any positive value posts a reply to that item.
        if (parentId > 0) {
            params["parent_id"] = parentId
        }

        // A null from post means the request never produced a parsed response, so the
        // network-error text is returned.
        val resp = post("api/app/an/a/api/submit_dp.php", params) ?: return Pair(false, "网络错误")
        @Suppress("UNCHECKED_CAST")
        val code = resp["code"] as? Double
        val msg = resp["message"] as? String ?: "提交失败"
        // The message is returned whether or not the call succeeded, so the caller can show the
        // server's reason for a rejection.
        return Pair(code?.toInt() == 0, msg)
    }

    // ========== 点赞/取消点赞 ==========

    fun likeDp(articleId: Int, dpId: Int, like: Boolean): Pair<Boolean, String> {
        // action is 1 to like and 0 to remove the like.
        val params = mapOf(
            "token" to UserSession.token,
            "merchant_id" to AppConfig.MERCHANT_ID,
            "site_id" to AppConfig.SITE_ID,
            "article_id" to articleId,
            "dp_id" to dpId,
            "action" to (if (like) 1 else 0),
        )
        val resp = post("api/app/an/a/api/like_dp.php", params) ?: return Pair(false, "网络错误")
        @Suppress("UNCHECKED_CAST")
        val code = resp["code"] as? Double
        val msg = resp["message"] as? String ?: "操作失败"
        return Pair(code?.toInt() == 0, msg)
    }

    // ========== 删除弹幕 ==========

    fun deleteDp(articleId: Int, dpId: Int): Pair<Boolean, String> {
        val params = mapOf(
            "token" to UserSession.token,
            "merchant_id" to AppConfig.MERCHANT_ID,
            "site_id" to AppConfig.SITE_ID,
            "article_id" to articleId,
            "dp_id" to dpId,
        )
        val resp = post("api/app/an/a/api/delete_dp.php", params) ?: return Pair(false, "网络错误")
        @Suppress("UNCHECKED_CAST")
        val code = resp["code"] as? Double
        val msg = resp["message"] as? String ?: "删除失败"
        return Pair(code?.toInt() == 0, msg)
    }

    // ========== 解析列表 ==========

    private fun parseDpList(raw: Any?): List<DpItem> {
        // A "dps" or "replies" value that is not a list yields an empty list instead of failing
        // the whole page.
        @Suppress("UNCHECKED_CAST")
        val list = raw as? List<Map<String, Any?>> ?: return emptyList()
        // Items that parseDp rejects, meaning those without a numeric dp_id, are silently dropped.
        return list.mapNotNull { parseDp(it) }
    }

    private fun parseDp(m: Map<String, Any?>): DpItem? {
        val dpId = (m["dp_id"] as? Double)?.toInt() ?: return null
        @Suppress("UNCHECKED_CAST")
        val badgeMap = m["badge"] as? Map<String, Any?>
        // parentId stays null when absent, while the other numbers default to 0. uid uses
        // toString, so if it arrives as the Double 12.0 it becomes "12.0". locateTargetDpId
        // accepts any Number rather than only a Double.
        return DpItem(
            dpId = dpId,
            articleId = (m["article_id"] as? Double)?.toInt() ?: 0,
            uid = m["uid"]?.toString() ?: "",
            parentId = (m["parent_id"] as? Double)?.toInt(),
            dpIdx = (m["dp_idx"] as? Double)?.toInt() ?: 0,
            content = (m["content"] as? String) ?: "",
            status = (m["status"] as? Double)?.toInt() ?: 0,
            reason = (m["reason"] as? String) ?: "",
            createtime = (m["createtime"] as? String) ?: "",
            likes = (m["likes"] as? Double)?.toInt() ?: 0,
            replys = (m["replys"] as? Double)?.toInt() ?: 0,
            nickname = (m["nickname"] as? String) ?: "",
            avatar = (m["avatar"] as? String) ?: "",
            local = (m["local"] as? String) ?: "",
            badge = badgeMap?.let {
                // badge is null unless the item carries a "badge" map; missing name or icon become
                // empty strings.
                DpBadgeInfo(
                    name = (it["name"] as? String) ?: "",
                    icon = (it["icon"] as? String) ?: "",
                )
            },
            isLiked = (m["is_liked"] as? Boolean) ?: false,
            isOwn = (m["is_own"] as? Boolean) ?: false,
            isLocatedRoot = (m["is_located_root"] as? Boolean) ?: false,
            locateTargetDpId = (m["locate_target_dp_id"] as? Number)?.toInt() ?: 0,
            locateTargetType = m["locate_target_type"]?.toString(),
            isLocatedReply = (m["is_located_reply"] as? Boolean) ?: false,
        )
    }
}
