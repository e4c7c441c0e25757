/*
 * Wraps six comment endpoints behind one object. Each public method builds a parameter map that
 * carries the merchant and site IDs from AppConfig, passes it to the private post helper, and
 * turns the reply into either a page model or a success flag with a message. post sends the map
 * through SecureRequestHelper.postEncryptedBlocking and turns any thrown exception into null, so
 * callers see a transport failure as null or as (false, "网络错误"). Query replies are parsed by
 * parseCommentList and parseComment, which read numbers as Double and fall back to defaults for
 * missing fields. UserSession.token is read on each call: queries send it only when it is
 * non-blank, and writes always send it.
 */
package com.example.hutaoappv1.ui.reader.comment

import com.example.hutaoappv1.config.AppConfig
import com.example.hutaoappv1.data.model.UserSession
import com.example.hutaoappv1.security.SecureRequestHelper
import com.example.hutaoappv1.security.SecurityManager

/**
 * 评论网络层
 *
 * 查询类走 POST api/app/an/a/api/get_comments.php / get_comment_replies.php
 * 写入类走 POST api/app/an/a/api/submit_comment.php / like_comment.php / delete_comment.php / report_comment.php
 */
object CommentRepository {

    // ─── 通用 POST ───

    private fun post(path: String, params: Map<String, Any?>): Map<String, Any?>? {
        // The path is appended as-is after the trailing slash, so callers pass it without a
        // leading slash.
        val url = "http://203.0.113.1:54726/$path"
        return try {
            val opts = SecureRequestHelper.Options(logTag = "CommentRepo")
            SecureRequestHelper.postEncryptedBlocking(url, params, opts)
        } catch (e: Exception) {
            // Any Exception raised while building the options or sending the request is logged and
            // becomes null, which every caller treats as a network failure.
            SecurityManager.devLog("CommentRepo post error: ${e.message}")
            null
        }
    }

    // ═══════════════════════════════════════════════════════════════
    //  查询类
    // ═══════════════════════════════════════════════════════════════

    /**
     * 分页获取一级评论列表，失败时返回 null
     *
     * @param articleId 文章 ID
     * @param page 页码
     * @param pageSize 每页条数
     * @param sortType 排序方式
     */
    fun getComments(articleId: Int, page: Int = 1, pageSize: Int = 20, sortType: Int = 0): CommentPage? {
        val body = buildMap<String, Any?> {
            put("merchant_id", AppConfig.MERCHANT_ID)
            put("site_id", AppConfig.SITE_ID)
            put("article_id", articleId)
            put("page", page)
            put("page_size", pageSize)
            put("sort_type", sortType)
            // A blank token leaves the key out entirely instead of sending it with that value.
            if (UserSession.token.isNotBlank()) put("token", UserSession.token)
        }
        val resp = post("api/app/an/a/api/get_comments.php", body)
        if (resp == null) return null
        // Numeric fields are read as Double. A missing or non-numeric code gives null, and null ==
        // 0 is false, so only a code such as 0.0 (toInt gives 0) reaches the parsing branch.
        val code = resp["code"] as? Double
        if (code?.toInt() == 0) {
            val data = resp["data"] as? Map<String, Any?>
            if (data != null) {
                // Each missing paging field falls back: total and totalPages to 0, page and
                // pageSize to the requested values. For example, a reply without page_size for a
                // call with pageSize 20 still yields pageSize 20.
                return CommentPage(
                    total = (data["total"] as? Double)?.toInt() ?: 0,
                    page = (data["page"] as? Double)?.toInt() ?: page,
                    pageSize = (data["page_size"] as? Double)?.toInt() ?: pageSize,
                    totalPages = (data["total_pages"] as? Double)?.toInt() ?: 0,
                    comments = parseCommentList(data["comments"])
                )
            }
        }
        // Reached for a non-zero code or a missing data object, so a server-side error and a
        // transport failure both look like null to the caller.
        return null
    }

    /**
     * 分页获取指定评论的回复列表，失败时返回 null
     *
     * @param articleId 文章 ID
     * @param parentCommentId 父评论 ID
     * @param page 页码
     * @param pageSize 每页条数（默认 50）
     */
    fun getReplies(articleId: Int, parentCommentId: Int, page: Int = 1, pageSize: Int = 50): ReplyPage? {
        val body = buildMap<String, Any?> {
            put("merchant_id", AppConfig.MERCHANT_ID)
            put("site_id", AppConfig.SITE_ID)
            put("article_id", articleId)
            put("parent_comment_id", parentCommentId)
            put("page", page)
            put("page_size", pageSize)
            // The token is optional here in the same way as in getComments.
            if (UserSession.token.isNotBlank()) put("token", UserSession.token)
        }
        val resp = post("api/app/an/a/api/get_comment_replies.php", body)
        if (resp == null) return null
        val code = resp["code"] as? Double
        if (code?.toInt() == 0) {
            val data = resp["data"] as? Map<String, Any?>
            if (data != null) {
                // Same fallbacks as CommentPage, and parentCommentId falls back to the argument.
                // The list is read from "replies", not "comments".
                return ReplyPage(
                    total = (data["total"] as? Double)?.toInt() ?: 0,
                    page = (data["page"] as? Double)?.toInt() ?: page,
                    pageSize = (data["page_size"] as? Double)?.toInt() ?: pageSize,
                    totalPages = (data["total_pages"] as? Double)?.toInt() ?: 0,
                    parentCommentId = (data["parent_comment_id"] as? Double)?.toInt() ?: parentCommentId,
                    replies = parseCommentList(data["replies"])
                )
            }
        }
        return null
    }

    // ═══════════════════════════════════════════════════════════════
    //  写入类
    // ═══════════════════════════════════════════════════════════════

    /** 提交评论 */
    fun submitComment(articleId: Int, content: String, parentId: Int = 0): Pair<Boolean, String> {
        val body = buildMap<String, Any?> {
            // Write calls always send the token, even when it is blank.
            put("token", UserSession.token)
            put("merchant_id", AppConfig.MERCHANT_ID)
            put("site_id", AppConfig.SITE_ID)
            put("article_id", articleId)
            put("content", content)
            // A parentId of 0 or below posts a top-level comment with no parent_id key. A positive
            // value makes it a reply.
            if (parentId > 0) put("parent_id", parentId)
        }
        val resp = post("api/app/an/a/api/submit_comment.php", body)
        if (resp == null) return Pair(false, "网络错误")
        // A missing code maps to -1, so success requires an explicit 0. The message falls back to
        // a default for each action only when the server sends none.
        val code = (resp["code"] as? Double)?.toInt() ?: -1
        val msg = resp["message"] as? String ?: "提交失败"
        // The first value is the success flag. The second is the server's message whenever one is
        // present, on success as well as on failure.
        return Pair(code == 0, msg)
    }

    /** 点赞/取消点赞 */
    fun likeComment(articleId: Int, commentId: Int, like: Boolean): Pair<Boolean, String> {
        val body = mapOf<String, Any?>(
            "token" to UserSession.token,
            "merchant_id" to AppConfig.MERCHANT_ID,
            "site_id" to AppConfig.SITE_ID,
            "article_id" to articleId,
            "comment_id" to commentId,
            "action" to if (like) 1 else 0
        )
        val resp = post("api/app/an/a/api/like_comment.php", body)
        if (resp == null) return Pair(false, "网络错误")
        val code = (resp["code"] as? Double)?.toInt() ?: -1
        val msg = resp["message"] as? String ?: "操作失败"
        return Pair(code == 0, msg)
    }

    /** 删除评论 */
    fun deleteComment(articleId: Int, commentId: Int): Pair<Boolean, String> {
        val body = mapOf<String, Any?>(
            "token" to UserSession.token,
            "merchant_id" to AppConfig.MERCHANT_ID,
            "site_id" to AppConfig.SITE_ID,
            "article_id" to articleId,
            "comment_id" to commentId
        )
        val resp = post("api/app/an/a/api/delete_comment.php", body)
        if (resp == null) return Pair(false, "网络错误")
        val code = (resp["code"] as? Double)?.toInt() ?: -1
        val msg = resp["message"] as? String ?: "删除失败"
        return Pair(code == 0, msg)
    }

    /** 举报评论 */
    fun reportComment(commentId: Int, reportType: Int, reason: String = ""): Pair<Boolean, String> {
        // Unlike the other write calls, a report identifies the comment only and sends no
        // article_id.
        val body = buildMap<String, Any?> {
            put("token", UserSession.token)
            put("merchant_id", AppConfig.MERCHANT_ID)
            put("site_id", AppConfig.SITE_ID)
            put("comment_id", commentId)
            put("report_type", reportType)
            // A blank reason omits report_reason entirely.
            if (reason.isNotBlank()) put("report_reason", reason)
        }
        val resp = post("api/app/an/a/api/report_comment.php", body)
        if (resp == null) return Pair(false, "网络错误")
        val code = (resp["code"] as? Double)?.toInt() ?: -1
        val msg = resp["message"] as? String ?: "举报失败"
        return Pair(code == 0, msg)
    }

    // ═══════════════════════════════════════════════════════════════
    //  JSON 解析
    // ═══════════════════════════════════════════════════════════════

    private fun parseCommentList(raw: Any?): List<CommentItem> {
        // Null or any value that is not a list gives an empty list rather than an error.
        val list = raw as? List<*> ?: return emptyList()
        return list.mapNotNull { item ->
            @Suppress("UNCHECKED_CAST")
            val m = item as Map<String, Any?>
            // mapNotNull drops every entry that parseComment rejects, so the result can be shorter
            // than the raw list.
            parseComment(m)
        }
    }

    private fun parseComment(m: Map<String, Any?>): CommentItem? {
        // comment_id is the only required field. Without a numeric one the whole entry is skipped.
        val commentId = (m["comment_id"] as? Double)?.toInt() ?: return null
        @Suppress("UNCHECKED_CAST")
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
            badge = badgeMap?.let {
                BadgeInfo(
                    name = it["name"] as? String ?: "",
                    icon = it["icon"] as? String ?: ""
                )
            },
            isLiked = m["is_liked"] as? Boolean ?: false,
            isOwn = m["is_own"] as? Boolean ?: false
        )
    }
}
