/*
 * Holds the Compose-observable state for a reader's paragraph comment sheet and its nested reply
 * thread, and drives loading, posting, liking and deleting through DpRepository on the IO
 * dispatcher. Per-paragraph counts come from initArticle or updateDpStats and are read through
 * getDpCount. openDpSheet picks a paragraph and loads pages into dps, and openReplies does the
 * same for the replies under one comment. Every call runs in this class's own scope and writes its
 * results back on the main thread. dispose cancels that scope, after which launched work no longer
 * runs.
 */
package com.example.hutaoappv1.ui.reader_v3.dp

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import com.example.hutaoappv1.data.model.DpStat
import com.example.hutaoappv1.security.SecurityManager

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 吐槽状态管理
 */
class DpViewModel {
    /**
     * SupervisorJob keeps one failed child from cancelling the whole scope. Main.immediate runs a
     * launch at once when the caller is already on the main thread, so flags such as isLoading are
     * set before launch returns.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    fun dispose() {
        scope.cancel()
    }

    // 文章级别
    var articleId by mutableIntStateOf(0)
        private set
    /**
     * The map is always replaced as a whole, never changed in place, so observers see every
     * update.
     */
    var dpStatsMap by mutableStateOf<Map<Int, Int>>(emptyMap())  // 段落索引 → 吐槽数
        internal set

    // 吐槽板块 UI
    var isSheetOpen by mutableStateOf(false)
        private set
    /**
     * -1 means no paragraph is selected, and loadDps and submitDp do nothing useful while it is
     * negative.
     */
    var currentDpIdx by mutableIntStateOf(-1)
        private set
    val dps = mutableStateListOf<DpItem>()
    var totalDps by mutableIntStateOf(0)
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
    /**
     * Holds the latest list load, so an older load's finally block can tell it has been
     * superseded.
     */
    private var dpsJob: Job? = null

    // 楼中楼回复
    var replyTarget by mutableStateOf<DpItem?>(null)
        internal set
    var replyToChild by mutableStateOf<DpItem?>(null)
    val replies = mutableStateListOf<DpItem>()
    var replyPage by mutableIntStateOf(0)
        private set
    var replyTotalPages by mutableIntStateOf(0)
        private set
    var isLoadingReplies by mutableStateOf(false)
        private set
    private var repliesJob: Job? = null
    var isSubmitting by mutableStateOf(false)
        private set
    /**
     * Id of a comment to jump to, where 0 means none. It is sent only with page 1 of a refresh or
     * a reply load.
     */
    internal var locateDpId by mutableIntStateOf(0)
        private set

    // ═══════════════════════════════════════════════════════════════════════
    // 初始化
    // ═══════════════════════════════════════════════════════════════════════

    /**
     * 初始化文章与吐槽数
     */
    fun initArticle(artId: Int, dpStats: List<DpStat>?) {
        articleId = artId
        // A null list gives an empty map. If dpIdx values repeat, associate keeps the last count.
        dpStatsMap = dpStats?.associate { it.dpIdx to it.count } ?: emptyMap()
    }

    /**
     * 更新吐槽统计
     */
    fun updateDpStats(dpStats: List<DpStat>?) {
        dpStatsMap = dpStats?.associate { it.dpIdx to it.count } ?: emptyMap()
    }

    /**
     * Paragraphs missing from the map count as 0.
     */
    fun getDpCount(dpIdx: Int): Int = dpStatsMap[dpIdx] ?: 0

    // ═══════════════════════════════════════════════════════════════════════
    // 吐槽板块操作
    // ═══════════════════════════════════════════════════════════════════════

    /**
     * 打开吐槽板块
     */
    fun openDpSheet(dpIdx: Int, targetDpId: Int = 0) {
        currentDpIdx = dpIdx
        // Negative ids clamp to 0, which handleLocatedDp treats as having no target.
        locateDpId = targetDpId.coerceAtLeast(0)
        isSheetOpen = true
        loadDps(refresh = true)
    }

    /**
     * 关闭吐槽板块
     */
    fun closeDpSheet() {
        isSheetOpen = false
        currentDpIdx = -1
        dps.clear()
        currentPage = 0
        totalPages = 0
        locateDpId = 0
        // Cancelling stops a pending response from refilling the list after close. closeReplies
        // also tears down any open reply thread.
        dpsJob?.cancel()
        closeReplies()
    }

    /**
     * 加载吐槽列表
     */
    fun loadDps(refresh: Boolean = false) {
        if (currentDpIdx < 0) return
        // A refresh replaces any running load, so the two never race to rewrite dps; a load-more
        // is dropped while another load is running.
        if (isLoading || isLoadingMore) {
            if (!refresh) return
            dpsJob?.cancel()
            isLoading = false
            isLoadingMore = false
        }
        // For example, with currentPage 3 of totalPages 3, a load-more stops here. A totalPages of
        // 0 means no page has been loaded yet, so loading goes ahead.
        val targetPage = if (refresh) 1 else currentPage + 1
        if (!refresh && currentPage >= totalPages && totalPages > 0) return

        dpsJob = scope.launch {
            if (refresh) isLoading = true else isLoadingMore = true
            try {
                val result = withContext(Dispatchers.IO) {
                    // Requests 20 items per page. The locate id goes only with a refresh, so later
                    // pages are plain pages.
                    DpRepository.getDps(
                        articleId,
                        currentDpIdx,
                        targetPage,
                        20,
                        sortType,
                        if (refresh) locateDpId else 0
                    )
                }
                if (result != null) {
                    // The list is cleared only once a result has arrived, so a failed refresh
                    // leaves the old items on screen.
                    if (refresh) dps.clear()
                    dps.addAll(result.dps)
                    totalDps = result.total
                    currentPage = result.page
                    totalPages = result.totalPages
                    // Runs after the list is filled, because the lookup searches dps.
                    if (refresh) handleLocatedDp()
                }
            } catch (e: Exception) {
                SecurityManager.devLog("loadDps error: ${e.message}")
            } finally {
                // coroutineContext[Job] is this coroutine. If a refresh has since replaced dpsJob,
                // the newer load owns the flags and this one leaves them alone.
                if (dpsJob === coroutineContext[Job]) {
                    isLoading = false
                    isLoadingMore = false
                }
            }
        }
    }

    /**
     * 切换排序
     */
    fun changeSortType(type: Int) {
        // Choosing the current sort again does not reload.
        if (sortType == type) return
        sortType = type
        loadDps(refresh = true)
    }

    // ═══════════════════════════════════════════════════════════════════════
    // 楼中楼操作
    // ═══════════════════════════════════════════════════════════════════════

    /**
     * 打开回复楼中楼
     */
    fun openReplies(dp: DpItem, targetDpId: Int = 0) {
        replyTarget = dp
        locateDpId = targetDpId.coerceAtLeast(0)
        replies.clear()
        // Paging is reset so that loadReplies asks for page 1. The running job is cancelled and
        // the flag cleared because loadReplies returns early while isLoadingReplies is true.
        replyPage = 0
        replyTotalPages = 0
        repliesJob?.cancel()
        isLoadingReplies = false
        loadReplies()
    }

    /**
     * Paging counters are left as they are here; openReplies resets them before the next load.
     */
    fun closeReplies() {
        replyTarget = null
        replyToChild = null
        repliesJob?.cancel()
        replies.clear()
    }

    fun selectReplyChild(child: DpItem?) {
        replyToChild = child
    }

    /**
     * 加载楼中楼回复
     */
    fun loadReplies() {
        val target = replyTarget ?: return
        if (isLoadingReplies) return
        val targetPage = replyPage + 1
        // This uses the same end-of-pages rule as loadDps. For example, replyPage 2 of 2 stops,
        // while 0 of 0 proceeds.
        if (replyPage >= replyTotalPages && replyTotalPages > 0) return

        repliesJob = scope.launch {
            isLoadingReplies = true
            try {
                val result = withContext(Dispatchers.IO) {
                    DpRepository.getReplies(
                        articleId = articleId,
                        parentDpId = target.dpId,
                        page = targetPage,
                        locateDpId = if (targetPage == 1) locateDpId else 0
                    )
                }
                if (result != null) {
                    // Results are appended. Page 1 starts from an empty list because openReplies
                    // and submitDp clear it first.
                    replies.addAll(result.replies)
                    replyPage = result.page
                    replyTotalPages = result.totalPages
                }
            } catch (e: Exception) {
                SecurityManager.devLog("loadDpReplies error: ${e.message}")
            } finally {
                // Only the current reply job clears the flag, as in loadDps.
                if (repliesJob === coroutineContext[Job]) isLoadingReplies = false
            }
        }
    }

    /**
     * 定位到目标吐槽，必要时打开其楼中楼
     */
    internal fun handleLocatedDp() {
        // The lookup first tries the item flagged isLocatedRoot, then a top-level item with that
        // id, then any item whose locateTargetDpId matches. If none matches, nothing happens.
        if (locateDpId <= 0) return
        val located = dps.firstOrNull { it.isLocatedRoot }
            ?: dps.firstOrNull { it.dpId == locateDpId && it.parentId == null }
            ?: dps.firstOrNull { it.locateTargetDpId == locateDpId }
            ?: return
        // The reply thread opens only when the target is a sub-reply or the page contains a
        // located reply. locateDpId is passed on so the reply load also jumps to it.
        if (located.locateTargetType == "sub" || dps.any { it.isLocatedReply && it.parentId != null }) {
            openReplies(located, locateDpId)
        }
    }

    // ═══════════════════════════════════════════════════════════════════════
    // 提交 / 点赞 / 删除
    // ═══════════════════════════════════════════════════════════════════════

    /**
     * 提交吐槽或回复
     */
    fun submitDp(content: String, parentId: Int = 0, onResult: (Boolean, String) -> Unit) {
        // A second submit while one is running is dropped without calling onResult.
        if (isSubmitting) return
        // The paragraph is captured before launching, so the result counts against the paragraph
        // that was current at submit time.
        val idx = currentDpIdx
        if (idx < 0) {
            onResult(false, "请选择段落")
            return
        }

        scope.launch {
            isSubmitting = true
            try {
                val result = withContext(Dispatchers.IO) {
                    DpRepository.submitDp(
                        articleId = articleId,
                        dpIdx = idx,
                        content = content,
                        parentId = parentId
                    )
                }
                // The callback fires before any local refresh.
                onResult(result.first, result.second)
                if (result.first) {
                    // 刷新数据
                    if (parentId > 0) {
                        // 刷新楼中楼
                        replyTarget?.let { parent ->
                            replies.clear()
                            // The reply thread reloads from page 1 so the new reply appears.
                            replyPage = 0
                            replyTotalPages = 0
                            repliesJob?.cancel()
                            isLoadingReplies = false
                            loadReplies()
                            // 更新主评论回复数
                            dps.indexOfFirst { it.dpId == parent.dpId }.let { i ->
                                if (i >= 0) {
                                    // For example, a parent showing 4 replies becomes 5.
                                    // replyTarget is bumped only when the parent is found in dps.
                                    dps[i] = dps[i].copy(replys = dps[i].replys + 1)
                                    replyTarget = replyTarget?.copy(replys = (replyTarget?.replys ?: 0) + 1)
                                }
                            }
                        }
                    } else {
                        // 刷新主列表
                        val newStats = dpStatsMap.toMutableMap()
                        // For example, a count of 2 becomes 3, and a missing count becomes 1. The
                        // list reloads only if the sheet still shows that paragraph.
                        newStats[idx] = (newStats[idx] ?: 0) + 1
                        dpStatsMap = newStats
                        if (isSheetOpen && currentDpIdx == idx) {
                            loadDps(refresh = true)
                        }
                    }
                }
            } catch (e: Exception) {
                // Any exception reaches the caller as a fixed message, and finally always clears
                // isSubmitting.
                onResult(false, "发送失败")
            } finally {
                isSubmitting = false
            }
        }
    }

    /**
     * 点赞 / 取消点赞
     */
    fun toggleLike(dp: DpItem, inReplyList: Boolean = false) {
        scope.launch {
            // The new state is taken from the passed item, not from the list's current copy.
            val newLiked = !dp.isLiked
            val result = withContext(Dispatchers.IO) {
                DpRepository.likeDp(articleId, dp.dpId, newLiked)
            }
            if (result.first) {
                // 本地更新
                val newLikes = if (newLiked) dp.likes + 1 else dp.likes - 1
                // inReplyList picks which list gets updated. The updated copy is built from dp, so
                // for example 7 likes, not yet liked, becomes 8 and liked.
                if (inReplyList) {
                    replies.indexOfFirst { it.dpId == dp.dpId }.let { i ->
                        if (i >= 0) replies[i] = dp.copy(likes = newLikes, isLiked = newLiked)
                    }
                } else {
                    dps.indexOfFirst { it.dpId == dp.dpId }.let { i ->
                        if (i >= 0) dps[i] = dp.copy(likes = newLikes, isLiked = newLiked)
                    }
                }
            }
        }
    }

    /**
     * 删除吐槽或回复
     */
    fun deleteDp(dp: DpItem, inReplyList: Boolean = false, onResult: (Boolean, String) -> Unit) {
        scope.launch {
            val result = withContext(Dispatchers.IO) {
                DpRepository.deleteDp(articleId, dp.dpId)
            }
            // The caller hears the outcome before the item is removed locally.
            onResult(result.first, result.second)
            if (result.first) {
                if (inReplyList) {
                    replies.removeAll { it.dpId == dp.dpId }
                    // 同步更新主评论回复数
                    replyTarget?.let { parent ->
                        dps.indexOfFirst { it.dpId == parent.dpId }.let { i ->
                            if (i >= 0) dps[i] = dps[i].copy(replys = (dps[i].replys - 1).coerceAtLeast(0))
                        }
                        // Counts are clamped so they never go below 0. For example, 1 becomes 0,
                        // and 0 stays 0.
                        replyTarget = replyTarget?.copy(replys = ((replyTarget?.replys ?: 1) - 1).coerceAtLeast(0))
                    }
                } else {
                    dps.removeAll { it.dpId == dp.dpId }
                    totalDps = (totalDps - 1).coerceAtLeast(0)
                    // 同步更新 stats
                    val newStats = dpStatsMap.toMutableMap()
                    // currentDpIdx is read when the delete completes. For example, 1 becomes 0 and
                    // the key is removed, after which getDpCount returns 0 through its default.
                    val count = ((newStats[currentDpIdx] ?: 1) - 1).coerceAtLeast(0)
                    if (count > 0) newStats[currentDpIdx] = count else newStats.remove(currentDpIdx)
                    dpStatsMap = newStats
                }
            }
        }
    }
}
