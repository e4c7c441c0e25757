/*
 * Holds Compose-observable state for an article's comment list and one open reply thread, fetching
 * pages from CommentRepository on the IO dispatcher and writing results back on the main
 * dispatcher through a single scope. Top-level comments and the reply thread keep separate page
 * counters, and each load appends the next page until the known page count is reached. Likes,
 * deletions and replies patch the in-memory lists after a successful call, while a new top-level
 * comment triggers a full refresh. dispose cancels every pending request, so it belongs at the end
 * of the owner's lifetime.
 */
package com.example.hutaoappv1.ui.reader.comment

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.example.hutaoappv1.security.SecurityManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class CommentViewModel {

    /**
     * SupervisorJob keeps one failed request from cancelling the others, and the main dispatcher
     * means every state write after withContext happens on the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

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

    var sortType by mutableIntStateOf(0)

    var replyTarget by mutableStateOf<CommentItem?>(null)
        private set

    val replies = mutableStateListOf<CommentItem>()

    var replyPage by mutableIntStateOf(0)
        private set
    var replyTotalPages by mutableIntStateOf(0)
        private set
    var isLoadingReplies by mutableStateOf(false)
        private set

    var isSubmitting by mutableStateOf(false)
        private set

    /**
     * Bumped only by changeSortType. A comment load captures it at start and drops its result if
     * it has changed, so a page fetched under the old sort never lands in the re-sorted list.
     */
    private var loadGeneration = 0

    /**
     * Once the scope is cancelled, later launches from any method here do nothing.
     */
    fun dispose() {
        scope.cancel()
    }

    fun initArticle(artId: Int) {
        // Reloads only when the article changes or the same article still has no comments.
        if (articleId == artId && comments.isNotEmpty()) return
        articleId = artId
        loadComments(true)
    }

    fun loadComments(refresh: Boolean = false) {
        if (isLoading || isLoadingMore) return
        // A refresh always asks for page 1; otherwise, with currentPage 2 the request is for page
        // 3.
        val page = if (refresh) 1 else currentPage + 1
        // Nothing more to load once the last known page has been reached
        if (!refresh && currentPage >= totalPages && totalPages > 0) return
        val gen = loadGeneration
        scope.launch {
            if (refresh) isLoading = true else isLoadingMore = true
            try {
                val result = withContext(Dispatchers.IO) {
                    CommentRepository.getComments(articleId, page, 20, sortType)
                }
                // A stale load returns here and its finally also skips the flags, leaving them to
                // the newer load.
                if (gen != loadGeneration) return@launch
                result?.let {
                    if (refresh) comments.clear()
                    comments.addAll(it.comments)
                    totalComments = it.total
                    // The page number comes from the response, not from the one requested.
                    currentPage = it.page
                    totalPages = it.totalPages
                }
            } catch (e: Exception) { SecurityManager.devLog("loadComments error: ${e.message}") }
            finally { if (gen == loadGeneration) { isLoading = false; isLoadingMore = false } }
        }
    }

    fun changeSortType(type: Int) {
        if (sortType == type) return
        sortType = type
        // Clearing both flags lets the refresh below pass the busy guard in loadComments while the
        // older load is still running.
        loadGeneration++
        isLoading = false
        isLoadingMore = false
        loadComments(true)
    }

    fun openReplies(comment: CommentItem) {
        replyTarget = comment
        // Zeroed counters make loadReplies request page 1, because a total of 0 is treated as not
        // yet known.
        replies.clear()
        replyPage = 0
        replyTotalPages = 0
        loadReplies()
    }

    fun closeReplies() {
        replyTarget = null
        replyToChild = null
        replies.clear()
    }

    /**
     * The child comment chosen inside the open thread; cleared together with the thread in
     * closeReplies.
     */
    var replyToChild by mutableStateOf<CommentItem?>(null)

    fun selectReplyChild(child: CommentItem?) {
        replyToChild = child
    }

    fun loadReplies() {
        val target = replyTarget ?: return
        if (isLoadingReplies) return
        val page = replyPage + 1
        // Stops at the last page; for example replyPage 3 with replyTotalPages 3 returns without a
        // request.
        if (replyPage >= replyTotalPages && replyTotalPages > 0) return
        scope.launch {
            isLoadingReplies = true
            try {
                val result = withContext(Dispatchers.IO) {
                    CommentRepository.getReplies(articleId, target.commentId, page)
                }
                result?.let {
                    replies.addAll(it.replies)
                    replyPage = it.page
                    replyTotalPages = it.totalPages
                }
            } catch (e: Exception) { SecurityManager.devLog("loadReplies error: ${e.message}") }
            finally { isLoadingReplies = false }
        }
    }

    fun submitComment(
        content: String,
        parentId: Int = 0,
        onResult: (Boolean, String) -> Unit
    ) {
        if (isSubmitting) return
        scope.launch {
            isSubmitting = true
            try {
                val (success, msg) = withContext(Dispatchers.IO) {
                    CommentRepository.submitComment(articleId, content, parentId)
                }
                // The callback runs before the lists are patched, on the main dispatcher.
                onResult(success, msg)
                if (success) {
                    if (parentId > 0) {
                        // A reply: reload the open thread and bump its reply count
                        if (replyTarget != null) {
                            val targetId = replyTarget!!.commentId
                            // Resetting the reply counters here makes loadReplies refetch the
                            // thread from page 1, so the new reply shows up.
                            replies.apply {
                                clear()
                                replyPage = 0
                                replyTotalPages = 0
                            }
                            loadReplies()
                            val idx = comments.indexOfFirst { it.commentId == targetId }
                            // The count goes up only when the parent is among the loaded comments;
                            // otherwise replyTarget keeps its old count as well.
                            if (idx >= 0) {
                                comments[idx] = comments[idx].copy(replys = comments[idx].replys + 1)
                                replyTarget = replyTarget?.copy(replys = (replyTarget?.replys ?: 0) + 1)
                            }
                        }
                    } else {
                        loadComments(true)
                    }
                }
            } catch (_: Exception) {
                // Any exception from the request or from the update steps reports a fixed failure
                // message.
                onResult(false, "发送失败")
            } finally {
                isSubmitting = false
            }
        }
    }

    fun toggleLike(comment: CommentItem, inReplyList: Boolean = false) {
        scope.launch {
            // The new state is derived from the passed snapshot, e.g. likes 5 and not liked
            // becomes liked with 6.
            val newLiked = !comment.isLiked
            val (success, _) = withContext(Dispatchers.IO) {
                CommentRepository.likeComment(articleId, comment.commentId, newLiked)
            }
            // On failure neither list is touched.
            if (!success) return@launch
            val delta = if (newLiked) 1 else -1
            val updated = comment.copy(isLiked = newLiked, likes = comment.likes + delta)
            // The updated copy replaces the entry with the same commentId in whichever list the
            // caller names.
            if (inReplyList) {
                val idx = replies.indexOfFirst { it.commentId == comment.commentId }
                if (idx >= 0) replies[idx] = updated
            } else {
                val idx = comments.indexOfFirst { it.commentId == comment.commentId }
                if (idx >= 0) comments[idx] = updated
            }
        }
    }

    fun deleteComment(comment: CommentItem, inReplyList: Boolean = false, onResult: (Boolean, String) -> Unit) {
        scope.launch {
            val (success, msg) = withContext(Dispatchers.IO) {
                CommentRepository.deleteComment(articleId, comment.commentId)
            }
            onResult(success, msg)
            if (success) {
                if (inReplyList) {
                    // Removing a reply also lowers the parent's reply count in both the main list
                    // and replyTarget, clamped at 0.
                    replies.removeAll { it.commentId == comment.commentId }
                    replyTarget?.let { target ->
                        val idx = comments.indexOfFirst { it.commentId == target.commentId }
                        if (idx >= 0) comments[idx] = comments[idx].copy(replys = (comments[idx].replys - 1).coerceAtLeast(0))
                        replyTarget = replyTarget?.copy(replys = ((replyTarget?.replys ?: 1) - 1).coerceAtLeast(0))
                    }
                } else {
                    // totalComments is lowered by one and never goes below 0.
                    comments.removeAll { it.commentId == comment.commentId }
                    totalComments = (totalComments - 1).coerceAtLeast(0)
                }
            }
        }
    }

    /**
     * Only forwards the server's answer; no local state changes.
     */
    fun reportComment(commentId: Int, reportType: Int, reason: String = "", onResult: (Boolean, String) -> Unit) {
        scope.launch {
            val (success, msg) = withContext(Dispatchers.IO) {
                CommentRepository.reportComment(commentId, reportType, reason)
            }
            onResult(success, msg)
        }
    }
}
