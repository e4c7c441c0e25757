/*
 * Wraps the comment endpoints of a remote API: paged top-level comments, paged replies, and
 * submitting, liking, deleting and reporting a comment. Every request passes through the private
 * post helper, which sends the parameters with SecureRequestHelper's encrypted POST and turns any
 * thrown exception into null. The two read methods return a page object only when the response
 * code is numeric 0 and a data map is present; otherwise they return null. The four write methods
 * return a success flag paired with the server's message, or with a fixed fallback text.
 * UserSession.token and the AppConfig identifiers are read on each call, so the object keeps no
 * state of its own.
 */
package com.example.hutaoappv1.ui.reader_v3.comment

import com.example.hutaoappv1.config.AppConfig
import com.example.hutaoappv1.data.model.UserSession
import com.example.hutaoappv1.security.SecureRequestHelper
import com.example.hutaoappv1.security.SecurityManager

object CommentRepository {

    /**
     * Each endpoint path is appended to this base directly, and the paths have no leading slash,
     * so the trailing slash here is what separates them.
     */
    private const val BASE = "http://203.0.113.10:54726/"
    /**
     * Any Exception becomes null after a devLog line. Callers turn that null into either a null
     * page or a network-error pair.
     */
    private fun post(path: String, params: Map<String, Any?>): Map<String, Any?>? = try {
        SecureRequestHelper.postEncryptedBlocking("$BASE$path", params,
            SecureRequestHelper.Options(logTag = "CommentRepoV2"))
    } catch (e: Exception) { SecurityManager.devLog("CommentRepo post error: ${e.message}"); null }

    /**
     * A locateCommentId of 0 or less leaves comment_id out of the request.
     */
    fun getComments(
        articleId: Int,
        page: Int = 1,
        pageSize: Int = 20,
        sortType: Int = 0,
        locateCommentId: Int = 0,
    ): CommentPage? {
        val params = mutableMapOf<String, Any?>(
            "merchant_id" to AppConfig.MERCHANT_ID, "site_id" to AppConfig.SITE_ID, "article_id" to articleId,
            "page" to page, "page_size" to pageSize, "sort_type" to sortType
        )
        // The token is optional for reads: a blank token leaves the key out entirely rather than
        // sending an empty value.
        if (UserSession.token.isNotBlank()) params["token"] = UserSession.token
        if (locateCommentId > 0) params["comment_id"] = locateCommentId
        val json = post("api/app/an/a/api/get_comments.php", params) ?: return null
        // The code is accepted only as a Double. A missing or non-Double code casts to null, which
        // fails the != 0 check, so the method returns null.
        val code = json["code"] as? Double
        if (code?.toInt() != 0) return null
        val data = json["data"] as? Map<String, Any?> ?: return null
        // Missing fields fall back as follows: page and pageSize take the requested values, while
        // total and totalPages become 0. For example, a request for page 3 whose response has no
        // page field still yields page 3.
        return CommentPage(
            total = (data["total"] as? Double)?.toInt() ?: 0,
            page = (data["page"] as? Double)?.toInt() ?: page,
            pageSize = (data["page_size"] as? Double)?.toInt() ?: pageSize,
            totalPages = (data["total_pages"] as? Double)?.toInt() ?: 0,
            comments = parseCommentList(data["comments"])
        )
    }

    fun getReplies(
        articleId: Int,
        parentCommentId: Int,
        page: Int = 1,
        pageSize: Int = 50,
        locateCommentId: Int = 0,
    ): ReplyPage? {
        val params = mutableMapOf<String, Any?>(
            "merchant_id" to AppConfig.MERCHANT_ID, "site_id" to AppConfig.SITE_ID, "article_id" to articleId,
            "parent_comment_id" to parentCommentId, "page" to page, "page_size" to pageSize
        )
        if (UserSession.token.isNotBlank()) params["token"] = UserSession.token
        if (locateCommentId > 0) params["comment_id"] = locateCommentId
        val json = post("api/app/an/a/api/get_comment_replies.php", params) ?: return null
        val code = json["code"] as? Double
        if (code?.toInt() != 0) return null
        val data = json["data"] as? Map<String, Any?> ?: return null
        // If the response has no parent_comment_id, the requested parentCommentId is used instead.
        return ReplyPage(
            total = (data["total"] as? Double)?.toInt() ?: 0,
            page = (data["page"] as? Double)?.toInt() ?: page,
            pageSize = (data["page_size"] as? Double)?.toInt() ?: pageSize,
            totalPages = (data["total_pages"] as? Double)?.toInt() ?: 0,
            parentCommentId = (data["parent_comment_id"] as? Double)?.toInt() ?: parentCommentId,
            replies = parseCommentList(data["replies"])
        )
    }

    /**
     * A parentId of 0 or less posts a top-level comment. Unlike the reads, the token is always
     * sent here, even when it is blank.
     */
    fun submitComment(articleId: Int, content: String, parentId: Int = 0): Pair<Boolean, String> {
        val params = mutableMapOf<String, Any?>(
            "token" to UserSession.token, "merchant_id" to AppConfig.MERCHANT_ID, "site_id" to AppConfig.SITE_ID,
            "article_id" to articleId, "content" to content
        )
        if (parentId > 0) params["parent_id"] = parentId
        val json = post("api/app/an/a/api/submit_comment.php", params) ?: return false to "网络错误"
        // A missing code maps to -1, which counts as failure. The message is taken from the server
        // whether the call succeeded or failed.
        val code = (json["code"] as? Double)?.toInt() ?: -1
        val message = json["message"] as? String ?: "提交失败"
        return (code == 0) to message
    }

    fun likeComment(articleId: Int, commentId: Int, like: Boolean): Pair<Boolean, String> {
        // The action value is 1 to like and 0 to unlike.
        val json = post("api/app/an/a/api/like_comment.php", mapOf(
            "token" to UserSession.token, "merchant_id" to AppConfig.MERCHANT_ID, "site_id" to AppConfig.SITE_ID,
            "article_id" to articleId, "comment_id" to commentId, "action" to if (like) 1 else 0
        )) ?: return false to "网络错误"
        val code = (json["code"] as? Double)?.toInt() ?: -1
        val message = json["message"] as? String ?: "操作失败"
        return (code == 0) to message
    }

    fun deleteComment(articleId: Int, commentId: Int): Pair<Boolean, String> {
        val json = post("api/app/an/a/api/delete_comment.php", mapOf(
            "token" to UserSession.token, "merchant_id" to AppConfig.MERCHANT_ID, "site_id" to AppConfig.SITE_ID,
            "article_id" to articleId, "comment_id" to commentId
        )) ?: return false to "网络错误"
        val code = (json["code"] as? Double)?.toInt() ?: -1
        val message = json["message"] as? String ?: "删除失败"
        return (code == 0) to message
    }

    fun reportComment(commentId: Int, reportType: Int, reason: String = ""): Pair<Boolean, String> {
        val params = mutableMapOf<String, Any?>(
            "token" to UserSession.token, "merchant_id" to AppConfig.MERCHANT_ID, "site_id" to AppConfig.SITE_ID,
            "comment_id" to commentId, "report_type" to reportType
        )
        // A blank reason is not sent as report_reason.
        if (reason.isNotBlank()) params["report_reason"] = reason
        val json = post("api/app/an/a/api/report_comment.php", params) ?: return false to "网络错误"
        val code = (json["code"] as? Double)?.toInt() ?: -1
        val message = json["message"] as? String ?: "举报失败"
        return (code == 0) to message
    }

    // === 解析 ===

    @Suppress("UNCHECKED_CAST")
    private fun parseCommentList(raw: Any?): List<CommentItem> {
        // Anything other than a list yields an empty list. Items for which parseComment returns
        // null are dropped.
        val list = raw as? List<Map<String, Any?>> ?: return emptyList()
        return list.mapNotNull { parseComment(it) }
    }

    private fun parseComment(m: Map<String, Any?>): CommentItem? {
        // comment_id is the only required field: an entry without a Double comment_id is skipped.
        // parentId stays null when absent, and badge is set only when badge is a map.
        // locateTargetCommentId accepts any Number, and locateTargetType stays null when absent.
        val commentId = (m["comment_id"] as? Double)?.toInt() ?: return null
        val badgeMap = m["badge"] as? Map<String, Any?>
        return CommentItem(
            commentId = commentId,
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
            badge = badgeMap?.let { BadgeInfo(it["name"] as? String ?: "", it["icon"] as? String ?: "") },
            isLiked = m["is_liked"] as? Boolean ?: false,
            isOwn = m["is_own"] as? Boolean ?: false,
            isLocatedRoot = m["is_located_root"] as? Boolean ?: false,
            locateTargetCommentId = (m["locate_target_comment_id"] as? Number)?.toInt() ?: 0,
            locateTargetType = m["locate_target_type"]?.toString(),
            isLocatedReply = m["is_located_reply"] as? Boolean ?: false,
        )
    }
}
