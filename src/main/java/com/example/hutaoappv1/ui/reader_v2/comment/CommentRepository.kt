/*
 * Wraps the server's comment endpoints: listing top-level comments, listing replies, and
 * submitting, liking, deleting and reporting comments. Each public method builds a parameter map
 * that holds the merchant and site IDs from AppConfig and the session token, then sends it through
 * the single private post helper. The read methods turn a response whose code is 0 into a page
 * object, using parseCommentList and parseComment. The write methods return a success flag
 * together with the server message. Numbers are read as Double, because that is the form the
 * decoded response map holds them in.
 */
package com.example.hutaoappv1.ui.reader_v2.comment

import com.example.hutaoappv1.config.AppConfig
import com.example.hutaoappv1.data.model.UserSession
import com.example.hutaoappv1.security.SecureRequestHelper
import com.example.hutaoappv1.security.SecurityManager

object CommentRepository {

    private val BASE_URL = "http://203.0.113.10:54726/"

    /**
     * 通用加密 POST（统一使用 SecureRequestHelper）
     */
    private fun post(path: String, params: Map<String, Any?>): Map<String, Any?>? {
        // BASE_URL already ends with a slash, so each path passed in must not start with one, or
        // the URL gets a double slash.
        val url = BASE_URL + path
        return try {
            com.example.hutaoappv1.security.SecureRequestHelper.postEncryptedBlocking(
                url,
                params,
                com.example.hutaoappv1.security.SecureRequestHelper.Options(
                    logTag = "CommentRepoV2"
                )
            )
        } catch (e: Exception) {
            // Any exception from the helper is logged and turned into null. Callers treat null as
            // a network failure.
            SecurityManager.devLog("CommentRepo post error: ${e.message}")
            null
        }
    }

    /** 拉取评论列表（可按 comment_id 定位） */
    fun getComments(
        articleId: Int, page: Int = 1, pageSize: Int = 20,
        sortType: Int = 0, locateCommentId: Int = 0
    ): CommentPage? {
        val params = mutableMapOf<String, Any?>(
            "merchant_id" to AppConfig.MERCHANT_ID,
            "site_id" to AppConfig.SITE_ID,
            "article_id" to articleId,
            "page" to page, "page_size" to pageSize,
            "sort_type" to sortType
        )
        // The token is sent only when the user has one, so anonymous readers can still load
        // comments. The write methods below always send it, even when it is blank.
        if (UserSession.token.isNotBlank()) params["token"] = UserSession.token
        // A comment_id is added only for positive IDs, so the default of 0 means no located
        // comment.
        if (locateCommentId > 0) params["comment_id"] = locateCommentId
        val resp = post("api/app/an/a/api/get_comments.php", params) ?: return null
        // The code is only treated as success if it is a numeric 0 (0.0 in the map). A missing
        // code or a string code falls through to the return of null below.
        if ((resp["code"] as? Double)?.toInt() == 0) {
            // If data is missing or is not a map, the method returns null even when the code is 0.
            val data = resp["data"] as? Map<*, *> ?: return null
            // Missing counts fall back to 0, while page and pageSize fall back to the request
            // values. For example, a reply that omits page after a request for page 3 still yields
            // page 3.
            return CommentPage(
                total = (data["total"] as? Double)?.toInt() ?: 0,
                page = (data["page"] as? Double)?.toInt() ?: page,
                pageSize = (data["page_size"] as? Double)?.toInt() ?: pageSize,
                totalPages = (data["total_pages"] as? Double)?.toInt() ?: 0,
                comments = parseCommentList(data["comments"])
            )
        }
        return null
    }

    /** 拉取子评论 */
    fun getReplies(
        articleId: Int, parentCommentId: Int,
        page: Int = 1, pageSize: Int = 50,
        locateCommentId: Int = 0
    ): ReplyPage? {
        val params = mutableMapOf<String, Any?>(
            "merchant_id" to AppConfig.MERCHANT_ID,
            "site_id" to AppConfig.SITE_ID,
            "article_id" to articleId,
            "parent_comment_id" to parentCommentId,
            "page" to page, "page_size" to pageSize
        )
        if (UserSession.token.isNotBlank()) params["token"] = UserSession.token
        if (locateCommentId > 0) params["comment_id"] = locateCommentId
        val resp = post("api/app/an/a/api/get_comment_replies.php", params) ?: return null
        // Uses the same success and fallback rules as getComments. parentCommentId also falls back
        // to the requested parent.
        if ((resp["code"] as? Double)?.toInt() == 0) {
            val data = resp["data"] as? Map<*, *> ?: return null
            return ReplyPage(
                total = (data["total"] as? Double)?.toInt() ?: 0,
                page = (data["page"] as? Double)?.toInt() ?: page,
                pageSize = (data["page_size"] as? Double)?.toInt() ?: pageSize,
                totalPages = (data["total_pages"] as? Double)?.toInt() ?: 0,
                parentCommentId = (data["parent_comment_id"] as? Double)?.toInt() ?: parentCommentId,
                replies = parseCommentList(data["replies"])
            )
        }
        return null
    }

    fun submitComment(articleId: Int, content: String, parentId: Int = 0): Pair<Boolean, String> {
        val params = mutableMapOf<String, Any?>(
            "token" to UserSession.token,
            "merchant_id" to AppConfig.MERCHANT_ID,
            "site_id" to AppConfig.SITE_ID,
            "article_id" to articleId,
            "content" to content
        )
        // A parentId of 0 or less sends no parent_id, which posts a top-level comment. A positive
        // value posts a reply.
        if (parentId > 0) params["parent_id"] = parentId
        val resp = post("api/app/an/a/api/submit_comment.php", params) ?: return Pair(false, "网络错误")
        // A missing or non-numeric code becomes -1, so it never counts as success.
        val code = (resp["code"] as? Double)?.toInt() ?: -1
        // The server message is preferred. The fixed text is used only when message is absent or
        // is not a string.
        return Pair(code == 0, resp["message"] as? String ?: "提交失败")
    }

    fun likeComment(articleId: Int, commentId: Int, like: Boolean): Pair<Boolean, String> {
        // This is a read-only map because there are no optional fields. action is 1 to like and 0
        // to unlike.
        val params = mapOf("token" to UserSession.token, "merchant_id" to AppConfig.MERCHANT_ID,
            "site_id" to AppConfig.SITE_ID, "article_id" to articleId, "comment_id" to commentId,
            "action" to if (like) 1 else 0)
        val resp = post("api/app/an/a/api/like_comment.php", params) ?: return Pair(false, "网络错误")
        val code = (resp["code"] as? Double)?.toInt() ?: -1
        return Pair(code == 0, resp["message"] as? String ?: "操作失败")
    }

    fun deleteComment(articleId: Int, commentId: Int): Pair<Boolean, String> {
        val params = mapOf("token" to UserSession.token, "merchant_id" to AppConfig.MERCHANT_ID,
            "site_id" to AppConfig.SITE_ID, "article_id" to articleId, "comment_id" to commentId)
        val resp = post("api/app/an/a/api/delete_comment.php", params) ?: return Pair(false, "网络错误")
        val code = (resp["code"] as? Double)?.toInt() ?: -1
        return Pair(code == 0, resp["message"] as? String ?: "删除失败")
    }

    fun reportComment(commentId: Int, reportType: Int, reason: String = ""): Pair<Boolean, String> {
        val params = mutableMapOf<String, Any?>("token" to UserSession.token,
            "merchant_id" to AppConfig.MERCHANT_ID, "site_id" to AppConfig.SITE_ID,
            "comment_id" to commentId, "report_type" to reportType)
        // A blank reason is left out entirely instead of being sent as an empty field.
        if (reason.isNotBlank()) params["report_reason"] = reason
        val resp = post("api/app/an/a/api/report_comment.php", params) ?: return Pair(false, "网络错误")
        val code = (resp["code"] as? Double)?.toInt() ?: -1
        return Pair(code == 0, resp["message"] as? String ?: "举报失败")
    }

    // ── 解析 ──

    @Suppress("UNCHECKED_CAST")
    private fun parseCommentList(raw: Any?): List<CommentItem> {
        // Only the outer value is checked to be a List. A missing value, or one that is not a
        // list, gives an empty list.
        val list = raw as? List<Map<String, Any?>> ?: return emptyList()
        return list.mapNotNull { parseComment(it) }
    }

    private fun parseComment(m: Map<String, Any?>): CommentItem? {
        // The return null on comment_id exits parseComment before the object is built, so entries
        // without a numeric ID are dropped by mapNotNull. parentId stays null when it is absent,
        // unlike the other integers, which default to 0. locateTargetCommentId accepts any Number,
        // not only Double.
        return CommentItem(
            commentId = (m["comment_id"] as? Double)?.toInt() ?: return null,
            articleId = (m["article_id"] as? Double)?.toInt() ?: 0,
            uid = m["uid"]?.toString() ?: "",
            parentId = (m["parent_id"] as? Double)?.toInt(),
            content = m["content"] as? String ?: "",
            status = (m["status"] as? Double)?.toInt() ?: 0,
            reason = m["reason"] as? String ?: "",
            createtime = m["createtime"] as? String ?: "",
            likes = (m["likes"] as? Double)?.toInt() ?: 0,
            replys = (m["replys"] as? Double)?.toInt() ?: 0,
            nickname = m["nickname"] as? String ?: "",
            avatar = m["avatar"] as? String ?: "",
            local = m["local"] as? String ?: "",
            badge = (m["badge"] as? Map<*, *>)?.let {
                // A badge is built only when the badge field is a map, and any missing name or
                // icon becomes an empty string.
                BadgeInfo(name = it["name"] as? String ?: "", icon = it["icon"] as? String ?: "")
            },
            isLiked = m["is_liked"] as? Boolean ?: false,
            isOwn = m["is_own"] as? Boolean ?: false,
            isLocatedRoot = m["is_located_root"] as? Boolean ?: false,
            locateTargetCommentId = (m["locate_target_comment_id"] as? Number)?.toInt() ?: 0,
            locateTargetType = m["locate_target_type"]?.toString(),
            isLocatedReply = m["is_located_reply"] as? Boolean ?: false
        )
    }
}
