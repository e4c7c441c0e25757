/*
 * Holds the Compose state for an article's comment section and the reply dialog of one root
 * comment, and runs each repository call on the IO dispatcher. Results are applied back on the
 * main dispatcher. Root comments are loaded page by page into comments, and each refresh can
 * locate a target comment and open its reply dialog. Replies are paged into replies for the
 * current replyTarget. Submit, delete and like results patch both lists and their counts in place
 * rather than reloading them. The loadJob and replyJob references let only the newest load clear
 * its loading flag.
 */
package com.example.hutaoappv1.ui.reader_v2.comment

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.example.hutaoappv1.security.SecurityManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 评论组件状态管理
 *
 * - 加载/提交操作通过内部协程作用域执行，不阻塞 UI 线程
 */
class CommentViewModel {

    /**
     * SupervisorJob keeps one failed coroutine from cancelling the others in the scope.
     * Main.immediate runs each launched block at once when the caller is already on the main
     * thread, so all Compose state is written from the main dispatcher.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * Holds the newest root-comment load so that a superseded load's finally block can tell it is
     * stale.
     */
    private var loadJob: Job? = null
    private var replyJob: Job? = null

    // 文章 ID
    var articleId by mutableIntStateOf(0)
        private set

    // ===== 根评论列表状态 =====
    val comments = mutableStateListOf<CommentItem>()
    var totalComments by mutableIntStateOf(0)
        internal set
    var currentPage by mutableIntStateOf(0)
        internal set
    var totalPages by mutableIntStateOf(0)
        internal set
    var isLoading by mutableStateOf(false)
        internal set
    var isLoadingMore by mutableStateOf(false)
        internal set
    var sortType by mutableIntStateOf(0)

    // ===== 回复详情弹窗状态 =====
    var replyTarget by mutableStateOf<CommentItem?>(null)
        internal set
    var replyToChild by mutableStateOf<CommentItem?>(null)
    val replies = mutableStateListOf<CommentItem>()
    var replyPage by mutableIntStateOf(0)
        private set
    var replyTotalPages by mutableIntStateOf(0)
        private set
    var isLoadingReplies by mutableStateOf(false)
        private set
    var isSubmitting by mutableStateOf(false)
        private set

    // 定位评论 ID
    internal var locateCommentId by mutableIntStateOf(0)
        private set

    /**
     * 销毁 ViewModel，取消所有协程
     */
    fun dispose() {
        // Once the scope is cancelled it cannot run new coroutines, so an instance must not be
        // reused after this call.
        scope.cancel()
    }

    /**
     * 初始化文章 ID 并加载评论
     */
    fun initArticle(artId: Int, targetCommentId: Int = 0) {
        // Negative targets count as "no target", so initArticle(5, -3) behaves like initArticle(5,
        // 0).
        val normalizedTarget = targetCommentId.coerceAtLeast(0)
        // Skips a reload only when the same article is already loaded with the same target; an
        // empty list always triggers a load.
        if (articleId == artId && comments.isNotEmpty() && locateCommentId == normalizedTarget) {
            return
        }
        articleId = artId
        locateCommentId = normalizedTarget
        loadComments(refresh = true)
    }

    /**
     * 加载根评论列表
     */
    fun loadComments(refresh: Boolean = false) {
        // Paging calls are dropped while any load runs, but a refresh goes through and replaces
        // the running load.
        if (!refresh && (isLoading || isLoadingMore)) return
        if (refresh) loadJob?.cancel()
        val targetPage = if (refresh) 1 else currentPage + 1
        // With currentPage = 3 and totalPages = 3 there is nothing left to fetch. totalPages = 0
        // means nothing is known yet, so the fetch is still attempted.
        if (!refresh && currentPage >= totalPages && totalPages > 0) return

        loadJob = scope.launch {
            if (refresh) isLoading = true else isLoadingMore = true

            try {
                val page = withContext(Dispatchers.IO) {
                    CommentRepository.getComments(
                        articleId = articleId,
                        page = targetPage,
                        pageSize = 20,
                        sortType = sortType,
                        locateCommentId = if (refresh) locateCommentId else 0
                    )
                }
                // The list is cleared only after a page arrives, so a null result keeps the old
                // comments visible.
                if (page != null) {
                    if (refresh) comments.clear()
                    comments.addAll(page.comments)
                    totalComments = page.total
                    // The page number comes from the response and not from targetPage, so the next
                    // paging call continues from what the server returned.
                    currentPage = page.page
                    totalPages = page.totalPages
                    if (refresh) handleLocatedComment()
                }
            } catch (e: Exception) {
                // Errors are only logged; the finally block of the current load still resets both
                // loading flags so later loads are not blocked.
                SecurityManager.devLog("loadComments error: ${e.message}")
            } finally {
                // A refresh cancels the earlier load, but that load's finally block still runs.
                // This check stops it from clearing isLoading while the newer refresh is in
                // progress.
                if (loadJob == coroutineContext[Job]) {
                    isLoading = false
                    isLoadingMore = false
                }
            }
        }
    }

    /**
     * 切换排序方式
     */
    fun changeSortType(type: Int) {
        // Picking the current sort again does not trigger a reload.
        if (sortType == type) return
        sortType = type
        loadComments(refresh = true)
    }

    /**
     * 打开回复详情弹窗
     */
    fun openReplies(comment: CommentItem, targetCommentId: Int = 0) {
        replyTarget = comment
        locateCommentId = targetCommentId.coerceAtLeast(0)
        replies.clear()
        replyPage = 0
        replyTotalPages = 0
        // The previous dialog's load is cancelled and its flag is cleared by hand, because its
        // finally block skips the reset once replyJob points elsewhere and the guard in
        // loadReplies would otherwise return early.
        replyJob?.cancel()
        isLoadingReplies = false
        loadReplies()
    }

    /**
     * 关闭回复详情弹窗
     */
    fun closeReplies() {
        // With replyTarget null, loadReplies returns at once until openReplies is called again.
        replyTarget = null
        replyToChild = null
        replies.clear()
    }

    /**
     * 选择要回复的子评论
     */
    fun selectReplyChild(child: CommentItem) {
        replyToChild = child
    }

    /**
     * 加载更多回复（楼中楼）
     */
    fun loadReplies() {
        val target = replyTarget ?: return
        if (isLoadingReplies) return
        val targetPage = replyPage + 1
        // Uses the same stop rule as root paging: replyPage 2 of replyTotalPages 2 stops here, and
        // 0 total pages still allows the first fetch.
        if (replyPage >= replyTotalPages && replyTotalPages > 0) return

        replyJob = scope.launch {
            isLoadingReplies = true
            try {
                val page = withContext(Dispatchers.IO) {
                    CommentRepository.getReplies(
                        articleId = articleId,
                        parentCommentId = target.commentId,
                        page = targetPage,
                        locateCommentId = if (targetPage == 1) locateCommentId else 0
                    )
                }
                if (page != null) {
                    // Replies are appended, so callers that want a fresh list must clear replies
                    // and reset replyPage first, as openReplies and submitComment do.
                    replies.addAll(page.replies)
                    replyPage = page.page
                    replyTotalPages = page.totalPages
                }
            } catch (e: Exception) {
                SecurityManager.devLog("loadReplies error: ${e.message}")
            } finally {
                // Only the newest reply load clears the flag, which matches the rule used for root
                // loads.
                if (replyJob == coroutineContext[Job]) isLoadingReplies = false
            }
        }
    }

    /**
     * 处理定位评论：打开目标评论的楼中楼
     */
    internal fun handleLocatedComment() {
        val targetId = locateCommentId
        if (targetId <= 0) return

        // 先尝试在当前列表中找到定位目标:
        // 1. 若是楼中楼回复，找到对应根评论打开楼中楼
        // 2. 若是根评论本身，直接打开其楼中楼
        val located = comments.firstOrNull { it.isLocatedRoot }
            ?: comments.firstOrNull { it.commentId == targetId && it.parentId == null }
            ?: comments.firstOrNull { it.locateTargetCommentId == targetId }
            ?: return

        // 仅在楼中楼场景自动打开（定位目标是回复）
        if (located.locateTargetType == "sub" || comments.any { it.isLocatedReply && it.parentId != null }) {
            openReplies(located, targetId)
        }
    }

    /**
     * 提交评论或回复
     * @param parentId 父评论 ID，0 为根评论
     */
    fun submitComment(
        content: String,
        parentId: Int = 0,
        onResult: (Boolean, String) -> Unit
    ) {
        // A second submit while one is in flight is ignored without calling onResult.
        if (isSubmitting) return
        scope.launch {
            isSubmitting = true
            try {
                val (success, message) = withContext(Dispatchers.IO) {
                    CommentRepository.submitComment(articleId, content, parentId)
                }
                // The callback fires before the lists are updated, so it sees the old reply count.
                onResult(success, message)

                if (success) {
                    // A positive parentId marks a reply. With no dialog open, nothing is reloaded
                    // or recounted.
                    if (parentId > 0) {
                        // 回复成功：重新加载回复列表
                        val target = replyTarget
                        if (target != null) {
                            replies.clear()
                            replyPage = 0
                            replyTotalPages = 0
                            loadReplies()
                            // 更新根评论的回复计数
                            val index = comments.indexOfFirst { it.commentId == target.commentId }
                            if (index >= 0) {
                                // The count goes up in both the list item and replyTarget, so the
                                // dialog header and the main list stay in step. If the root is no
                                // longer in comments, neither is changed.
                                val updated = comments[index].copy(replys = comments[index].replys + 1)
                                comments[index] = updated
                                replyTarget = replyTarget?.copy(replys = (replyTarget?.replys ?: 0) + 1)
                            }
                        }
                    } else {
                        // 发表新评论：重新加载
                        loadComments(refresh = true)
                    }
                }
            } catch (e: Exception) {
                onResult(false, "发送失败")
            } finally {
                isSubmitting = false
            }
        }
    }

    /**
     * 点赞/取消点赞评论
     */
    fun toggleLike(comment: CommentItem, inReplyList: Boolean = false) {
        scope.launch {
            // The new state comes from the passed-in snapshot. For example, likes 10 with isLiked
            // false becomes likes 11 with isLiked true.
            val newState = !comment.isLiked
            val (success, _) = withContext(Dispatchers.IO) {
                CommentRepository.likeComment(articleId, comment.commentId, newState)
            }
            if (!success) return@launch

            val diff = if (newState) 1 else -1
            val updated = comment.copy(likes = comment.likes + diff, isLiked = newState)

            // Only the list named by inReplyList is patched. An item that has since been removed
            // is skipped because its index is -1.
            if (inReplyList) {
                val index = replies.indexOfFirst { it.commentId == comment.commentId }
                if (index >= 0) replies[index] = updated
            } else {
                val index = comments.indexOfFirst { it.commentId == comment.commentId }
                if (index >= 0) comments[index] = updated
            }
        }
    }

    /**
     * 删除评论
     */
    fun deleteComment(
        comment: CommentItem,
        inReplyList: Boolean = false,
        onResult: (Boolean, String) -> Unit
    ) {
        scope.launch {
            val (success, message) = withContext(Dispatchers.IO) {
                CommentRepository.deleteComment(articleId, comment.commentId)
            }
            onResult(success, message)

            if (success) {
                if (inReplyList) {
                    replies.removeAll { it.commentId == comment.commentId }
                    val target = replyTarget
                    if (target != null) {
                        val index = comments.indexOfFirst { it.commentId == target.commentId }
                        if (index >= 0) {
                            // Both the list item and replyTarget lose one reply, clamped so the
                            // count never goes below 0.
                            val updated = comments[index].copy(replys = (comments[index].replys - 1).coerceAtLeast(0))
                            comments[index] = updated
                        }
                        replyTarget = replyTarget?.copy(replys = ((replyTarget?.replys ?: 1) - 1).coerceAtLeast(0))
                    }
                } else {
                    comments.removeAll { it.commentId == comment.commentId }
                    // The total is lowered by one even if the removed comment was not on a loaded
                    // page.
                    totalComments = (totalComments - 1).coerceAtLeast(0)
                }
            }
        }
    }

    /**
     * 举报评论
     */
    fun reportComment(
        commentId: Int,
        reportType: Int,
        reason: String = "",
        onResult: (Boolean, String) -> Unit
    ) {
        scope.launch {
            val (success, message) = withContext(Dispatchers.IO) {
                CommentRepository.reportComment(commentId, reportType, reason)
            }
            // Reporting changes no local state and only forwards the result to the caller.
            onResult(success, message)
        }
    }
}
