/*
 * Wraps the paragraph-comment endpoints as blocking calls. Each public method builds a parameter
 * map with the merchant and site IDs from AppConfig and passes it to post, which sends it
 * encrypted through SecureRequestHelper and turns any exception into null. The read calls getDps
 * and getReplies return null unless the response has code 0 and a data map. They turn that map
 * into page objects through parseDpList and parseDp. The write calls submitDp, likeDp and deleteDp
 * return a success flag with the server message or a fixed fallback text.
 */
package com.example.hutaoappv1.ui.reader.dp

import com.example.hutaoappv1.config.AppConfig
import com.example.hutaoappv1.data.model.UserSession
import com.example.hutaoappv1.security.SecureRequestHelper
import com.example.hutaoappv1.security.SecurityManager

/**
 * 段评网络层
 * 使用 SecureRequestHelper 阻塞式请求
 */
object DpRepository {

    /**
     * Ends with a slash because each endpoint path is appended without a leading one.
     */
    private const val HOST = "http://203.0.113.10:54726/"

    /**
     * Returns the response map, or null when the helper returns null or throws; every caller
     * treats null as a failed request.
     */
    private fun post(path: String, params: Map<String, Any?>): Map<String, Any?>? {
        val url = HOST + path
        return try {
            SecureRequestHelper.postEncryptedBlocking(url, params, SecureRequestHelper.Options(logTag = "DpRepo"))
        } catch (e: Exception) {
            // Only the exception message is logged, and the exception is swallowed, so callers
            // never see it.
            SecurityManager.devLog("DpRepo post error: ${e.message}")
            null
        }
    }

    // ==================== 获取段评列表 ====================
    fun getDps(articleId: Int, dpIdx: Int, page: Int = 1, pageSize: Int = 20, sortType: Int = 0): DpPage? {
        val params = mutableMapOf<String, Any?>(
            "merchant_id" to AppConfig.MERCHANT_ID,
            "site_id" to AppConfig.SITE_ID,
            "article_id" to articleId,
            "dp_idx" to dpIdx,
            "page" to page,
            "page_size" to pageSize,
            "sort_type" to sortType,
        )
        // A blank token is left out, so the list can be requested without a session; the write
        // calls below always send the token, even when it is blank.
        if (UserSession.token.isNotBlank()) params["token"] = UserSession.token

        val obj = post("api/app/an/a/api/get_dp.php", params) ?: return null
        // Numbers are read only as Double. A missing or differently typed code gives null, just
        // like a failed request.
        val code = (obj["code"] as? Double)?.toInt() ?: return null
        if (code != 0) return null
        val data = obj["data"] as? Map<*, *> ?: return null
        // When a field is absent, page, pageSize and dpIdx fall back to the request arguments,
        // while total and totalPages fall back to 0. For example, a response with only dps for a
        // call with page 2 gives page 2, pageSize 20 and totalPages 0.
        return DpPage(
            total = (data["total"] as? Double)?.toInt() ?: 0,
            page = (data["page"] as? Double)?.toInt() ?: page,
            pageSize = (data["page_size"] as? Double)?.toInt() ?: pageSize,
            totalPages = (data["total_pages"] as? Double)?.toInt() ?: 0,
            dpIdx = (data["dp_idx"] as? Double)?.toInt() ?: dpIdx,
            dps = parseDpList(data["dps"])
        )
    }

    // ==================== 获取楼中楼回复 ====================
    fun getReplies(articleId: Int, parentDpId: Int, page: Int = 1, pageSize: Int = 50): com.example.hutaoappv1.ui.reader.dp.DpReplyPage? {
        val params = mutableMapOf<String, Any?>(
            "merchant_id" to AppConfig.MERCHANT_ID,
            "site_id" to AppConfig.SITE_ID,
            "article_id" to articleId,
            "parent_dp_id" to parentDpId,
            "page" to page,
            "page_size" to pageSize,
        )
        if (UserSession.token.isNotBlank()) params["token"] = UserSession.token

        val obj = post("api/app/an/a/api/get_dp_replies.php", params) ?: return null
        val code = (obj["code"] as? Double)?.toInt() ?: return null
        if (code != 0) return null
        val data = obj["data"] as? Map<*, *> ?: return null
        // Unlike getDps, dpIdx has no request argument to fall back on, so it defaults to 0.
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

    // ==================== 提交段评 ====================
    fun submitDp(articleId: Int, dpIdx: Int, content: String, parentId: Int = 0): Pair<Boolean, String> {
        val params = mutableMapOf<String, Any?>(
            "token" to UserSession.token,
            "merchant_id" to AppConfig.MERCHANT_ID,
            "site_id" to AppConfig.SITE_ID,
            "article_id" to articleId,
            "dp_idx" to dpIdx,
            "content" to content,
        )
        // Only a positive parentId is sent; 0, which is the default, or a negative value sends no
        // parent_id at all.
        if (parentId > 0) params["parent_id"] = parentId

        // A null from post gives a fixed network-error message. Otherwise a missing code becomes
        // -1, so the result counts as a failure.
        val obj = post("api/app/an/a/api/submit_dp.php", params) ?: return Pair(false, "网络错误")
        val code = (obj["code"] as? Double)?.toInt() ?: -1
        val msg = obj["message"] as? String ?: "提交失败"
        return Pair(code == 0, msg)
    }

    // ==================== 点赞段评 ====================
    fun likeDp(articleId: Int, dpId: Int, like: Boolean): Pair<Boolean, String> {
        // The action field is 1 for like and 0 for unlike; no field is optional, so an immutable
        // map is enough.
        val params = mapOf(
            "token" to UserSession.token,
            "merchant_id" to AppConfig.MERCHANT_ID,
            "site_id" to AppConfig.SITE_ID,
            "article_id" to articleId,
            "dp_id" to dpId,
            "action" to if (like) 1 else 0,
        )
        val obj = post("api/app/an/a/api/like_dp.php", params) ?: return Pair(false, "网络错误")
        val code = (obj["code"] as? Double)?.toInt() ?: -1
        val msg = obj["message"] as? String ?: "操作失败"
        return Pair(code == 0, msg)
    }

    // ==================== 删除段评 ====================
    fun deleteDp(articleId: Int, dpId: Int): Pair<Boolean, String> {
        val params = mapOf(
            "token" to UserSession.token,
            "merchant_id" to AppConfig.MERCHANT_ID,
            "site_id" to AppConfig.SITE_ID,
            "article_id" to articleId,
            "dp_id" to dpId,
        )
        // Success only on code 0, with the server message or a fixed fallback text, as in
        // submitDp.
        val obj = post("api/app/an/a/api/delete_dp.php", params) ?: return Pair(false, "网络错误")
        val code = (obj["code"] as? Double)?.toInt() ?: -1
        val msg = obj["message"] as? String ?: "删除失败"
        return Pair(code == 0, msg)
    }

    // ==================== 辅助解析 ====================
    @Suppress("UNCHECKED_CAST")
    private fun parseDpList(raw: Any?): List<DpItem> {
        // Anything other than a list, including null, gives an empty list.
        val list = raw as? List<Any?> ?: return emptyList()
        // Entries that parseDp rejects are dropped, so the result can be shorter than the raw
        // list.
        return list.mapNotNull { item ->
            val m = item as Map<String, Any?>
            parseDp(m)
        }
    }

    private fun parseDp(m: Map<String, Any?>): DpItem? {
        // An item without a Double dp_id is rejected. Other fields fall back to 0, an empty string
        // or false, except parentId and badge, which stay null. uid uses toString on any type, so
        // a Double 42.0 becomes "42.0".
        val dpId = (m["dp_id"] as? Double)?.toInt() ?: return null
        val badgeRaw = m["badge"] as? Map<String, Any?>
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
            badge = badgeRaw?.let {
                // Built only when badge is a map; its name and icon each default to an empty
                // string.
                DpBadgeInfo(
                    name = it["name"] as? String ?: "",
                    icon = it["icon"] as? String ?: ""
                )
            },
            isLiked = m["is_liked"] as? Boolean ?: false,
            isOwn = m["is_own"] as? Boolean ?: false,
        )
    }
}
