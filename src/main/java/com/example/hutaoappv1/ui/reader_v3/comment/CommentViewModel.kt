/*
 * Holds the Compose-observable state of one article's comment section: a paged root list, a reply
 * list for one selected comment, and loading and sending flags. Network calls go through
 * CommentRepository on Dispatchers.IO. Results are written back on the main dispatcher from
 * coroutines in one scope. locateCommentId is shared by both lists: a refresh sends it to the
 * server, then handleLocatedComment may open the reply list for it. Call dispose to cancel all
 * running work.
 */
package com.example.hutaoappv1.ui.reader_v3.comment

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.example.hutaoappv1.security.SecurityManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 评论区 ViewModel
 */
class CommentViewModel {

    /**
     * SupervisorJob keeps one failed request from cancelling the other jobs, and Main.immediate
     * keeps state writes on the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    // 基础状态
    var articleId by mutableIntStateOf(0)
        private set
    val comments = mutableStateListOf<CommentItem>()
    var totalComments by mutableIntStateOf(0)
        private set
    var currentPage by mutableIntStateOf(0)
        private set
    var totalPages by mutableIntStateOf(0)
        private set

    var isLoading by mutableStateOf(false)
        private set
    var isLoadingMore by mutableStateOf(false)
        private set
    private var refreshPending = false

    var sortType by mutableIntStateOf(0)
    var replyTarget: CommentItem? by mutableStateOf(null)
        private set
    var replyToChild: CommentItem? by mutableStateOf(null)

    // 楼中楼（回复）
    val replies = mutableStateListOf<CommentItem>()
    var replyPage by mutableIntStateOf(0)
        private set
    var replyTotalPages by mutableIntStateOf(0)
        private set
    var isLoadingReplies by mutableStateOf(false)
        private set
    private var replyJob: Job? = null

    // 发送评论
    var isSubmitting by mutableStateOf(false)
        private set
    private var locateCommentId by mutableIntStateOf(0)

    // ─── 生命周期 ───

    fun dispose() { scope.cancel() }

    fun initArticle(artId: Int, targetCommentId: Int = 0) {
        // Negative targets become 0, which means no comment to locate.
        val safeTargetId = targetCommentId.coerceAtLeast(0)
        // A reload is skipped only when the article, the target and a non-empty list all match;
        // any change refreshes from page 1.
        if (articleId == artId && comments.isNotEmpty() && locateCommentId == safeTargetId) return
        articleId = artId
        locateCommentId = safeTargetId
        loadComments(refresh = true)
    }

    // ─── 评论加载 ───

    fun loadComments(refresh: Boolean = false) {
        // One load at a time: a refresh and a load-more never run together, so pages cannot be
        // appended out of order or onto a list that is being cleared. A refresh asked for meanwhile
        // (another chapter, another order) runs once the current load ends.
        if (isLoading || isLoadingMore) { if (refresh) refreshPending = true; return }
        val nextPage = if (refresh) 1 else (currentPage + 1)
        // totalPages 0 means no page has loaded yet, so load-more is still allowed; with
        // currentPage 3 and totalPages 3 it stops.
        if (!refresh && currentPage >= totalPages && totalPages > 0) return

        scope.launch {
            // When called on the main thread, Main.immediate runs this before launch returns, so
            // an immediate second call already sees the flag.
            if (refresh) isLoading = true else isLoadingMore = true
            try {
                val res = withContext(Dispatchers.IO) {
                    CommentRepository.getComments(
                        articleId, nextPage, 20, sortType,
                        locateCommentId = if (refresh) locateCommentId else 0
                    )
                }
                // A null result leaves the list as it was; on a refresh the old items are cleared
                // only after data arrives.
                if (res != null) {
                    if (refresh) comments.clear()
                    comments.addAll(res.comments)
                    totalComments = res.total
                    currentPage = res.page
                    totalPages = res.totalPages
                    if (refresh) {
                        handleLocatedComment()
                    }
                }
            } catch (e: Exception) {
                SecurityManager.devLog("loadComments error: ${e.message}")
            } finally {
                // Both flags are cleared before the queued refresh starts, so the nested call
                // passes the guard.
                isLoading = false
                isLoadingMore = false
                if (refreshPending) {
                    refreshPending = false
                    loadComments(refresh = true)
                }
            }
        }
    }

    fun changeSortType(type: Int) {
        // The same order is ignored; a change made while loading is queued through refreshPending.
        if (sortType == type) return
        sortType = type
        loadComments(refresh = true)
    }

    // ─── 楼中楼 ───

    fun openReplies(comment: CommentItem, targetCommentId: Int = 0) {
        // The flag is cleared by hand because the cancelled job's finally no longer matches
        // replyJob and will not reset it.
        replyJob?.cancel()
        isLoadingReplies = false
        replyTarget = comment
        // This writes the shared target, so opening replies without one also clears it for later
        // refreshes and for initArticle's skip check.
        locateCommentId = targetCommentId.coerceAtLeast(0)
        replies.clear()
        replyPage = 0
        replyTotalPages = 0
        loadReplies()
    }

    /** 关闭回复弹窗 */
    fun closeReplies() {
        // With replyTarget null, loadReplies returns at once until openReplies runs again.
        replyTarget = null
        replyToChild = null
        replies.clear()
    }

    /** 选中回复列表中的某条子评论 */
    fun selectReplyChild(child: CommentItem?) {
        replyToChild = child
    }

    fun loadReplies() {
        // target is captured so the request uses the parent chosen at launch, even if replyTarget
        // changes later.
        val target = replyTarget ?: return
        if (isLoadingReplies) return
        val nextPage = replyPage + 1
        if (replyPage >= replyTotalPages && replyTotalPages > 0) return

        replyJob = scope.launch {
            isLoadingReplies = true
            try {
                val res = withContext(Dispatchers.IO) {
                    CommentRepository.getReplies(
                        articleId, target.commentId, nextPage,
                        locateCommentId = if (nextPage == 1) locateCommentId else 0
                    )
                }
                if (res != null) {
                    replies.addAll(res.replies)
                    replyPage = res.page
                    replyTotalPages = res.totalPages
                }
            } catch (e: Exception) {
                SecurityManager.devLog("loadReplies error: ${e.message}")
            } finally {
                // Only the current reply job may clear the flag; an older cancelled job finishing
                // late leaves the new job's state alone.
                if (replyJob === coroutineContext[Job]) isLoadingReplies = false
            }
        }
    }

    private fun handleLocatedComment() {
        val targetCommentId = locateCommentId
        if (targetCommentId <= 0) return

        // Three lookups in order: the item the server marks as the located root, a root comment
        // whose id is the target, then an item whose locateTargetCommentId is the target.
        val locatedComment = comments.firstOrNull { it.isLocatedRoot }
            ?: comments.firstOrNull { it.commentId == targetCommentId && it.parentId == null }
            ?: comments.firstOrNull { it.locateTargetCommentId == targetCommentId }
            ?: return

        // The reply list opens only for a sub-reply target, and the id is passed on so the first
        // reply page is placed around it.
        if (locatedComment.locateTargetType == "sub" || comments.any { it.isLocatedReply && it.parentId != null }) {
            openReplies(locatedComment, targetCommentId)
        }
    }

    // ─── 发送评论 ───

    fun submitComment(content: String, parentId: Int = 0, onResult: (Boolean, String) -> Unit) {
        // A second send while one is running is dropped without calling onResult.
        if (isSubmitting) return
        scope.launch {
            isSubmitting = true
            try {
                val (success, msg) = withContext(Dispatchers.IO) {
                    CommentRepository.submitComment(articleId, content, parentId)
                }
                // onResult runs before the lists refresh, so the caller hears the outcome first.
                onResult(success, msg)
                if (success) {
                    // 如果是回复评论，刷新楼中楼
                    if (parentId > 0) {
                        val target = replyTarget
                        if (target != null) {
                            // A reply restarts the reply list from page 1, but only while a reply
                            // target is open.
                            replies.clear(); replyPage = 0; replyTotalPages = 0
                            loadReplies()
                            // 更新主评论楼层数
                            val idx = comments.indexOfFirst { it.commentId == target.commentId }
                            if (idx >= 0) {
                                // The count rises on both copies, e.g. replys 4 becomes 5, but
                                // only when the parent is in the loaded root list.
                                comments[idx] = comments[idx].copy(replys = comments[idx].replys + 1)
                                replyTarget = replyTarget?.copy(replys = (replyTarget?.replys ?: 0) + 1)
                            }
                        }
                    } else {
                        loadComments(refresh = true)
                    }
                }
            } catch (e: Exception) {
                // Any failure in the request reports false with a fixed message.
                onResult(false, "发送失败")
            } finally {
                isSubmitting = false
            }
        }
    }

    // ─── 点赞 ───

    fun toggleLike(comment: CommentItem, inReplyList: Boolean = false) {
        scope.launch {
            // The new state comes from the passed item: 5 likes, not liked, becomes 6 likes and
            // liked.
            val newLiked = !comment.isLiked
            val (success, _) = withContext(Dispatchers.IO) {
                CommentRepository.likeComment(articleId, comment.commentId, newLiked)
            }
            if (success) {
                val delta = if (newLiked) 1 else -1
                val updated = comment.copy(likes = comment.likes + delta, isLiked = newLiked)
                // inReplyList picks which list to search; the item is replaced by id, and nothing
                // changes if it is no longer loaded.
                if (inReplyList) {
                    val idx = replies.indexOfFirst { it.commentId == comment.commentId }
                    if (idx >= 0) replies[idx] = updated
                } else {
                    val idx = comments.indexOfFirst { it.commentId == comment.commentId }
                    if (idx >= 0) comments[idx] = updated
                }
            }
        }
    }

    // ─── 删除评论 ───

    fun deleteComment(comment: CommentItem, inReplyList: Boolean = false, onResult: (Boolean, String) -> Unit) {
        scope.launch {
            val (success, msg) = withContext(Dispatchers.IO) {
                CommentRepository.deleteComment(articleId, comment.commentId)
            }
            onResult(success, msg)
            if (success) {
                if (inReplyList) {
                    replies.removeAll { it.commentId == comment.commentId }
                    // 更新主评论楼层
                    replyTarget?.let { target ->
                        val idx = comments.indexOfFirst { it.commentId == target.commentId }
                        if (idx >= 0) {
                            // Deleting a reply lowers the parent's count in the root list and in
                            // replyTarget, clamped so 0 stays 0.
                            comments[idx] = comments[idx].copy(replys = (comments[idx].replys - 1).coerceAtLeast(0))
                        }
                        replyTarget = target.copy(replys = (target.replys - 1).coerceAtLeast(0))
                    }
                } else {
                    comments.removeAll { it.commentId == comment.commentId }
                    // totalComments changes only when a root comment is removed.
                    totalComments = (totalComments - 1).coerceAtLeast(0)
                }
            }
        }
    }

    // ─── 举报 ───

    fun reportComment(commentId: Int, reportType: Int, reason: String = "", onResult: (Boolean, String) -> Unit) {
        // Reporting changes no local state; the result only goes to onResult.
        scope.launch {
            val (success, msg) = withContext(Dispatchers.IO) {
                CommentRepository.reportComment(commentId, reportType, reason)
            }
            onResult(success, msg)
        }
    }
}
