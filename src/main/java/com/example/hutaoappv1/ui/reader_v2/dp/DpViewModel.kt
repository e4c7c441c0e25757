/*
 * Holds the Compose snapshot state for paragraph comments on one article: per-paragraph counts, a
 * sheet listing the comments of one paragraph, and a nested reply list for one selected comment.
 * Each request runs through DpRepository on Dispatchers.IO inside a scope on the main dispatcher,
 * so results are written back to state on the main thread. The expected order is initArticle, then
 * openDpSheet to load page 1, optionally openReplies to drill into one comment, and closeDpSheet
 * to reset both levels. Generation counters drop results of list loads that newer loads have
 * superseded.
 */
package com.example.hutaoappv1.ui.reader_v2.dp

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.example.hutaoappv1.data.model.DpStat
import com.example.hutaoappv1.security.SecurityManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// ======================================================================
// DpViewModel — 段评状态管理
// ======================================================================
class DpViewModel {

    /**
     * SupervisorJob keeps one failed launch from cancelling the others. Main.immediate means a
     * launch started on the main thread runs up to its first suspension at once, so loading flags
     * are set before the call returns.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    fun dispose() {
        // After cancel, later launch calls start no work, so the instance cannot be reused.
        scope.cancel()
    }

    // ======== 段落计数（按 dpIdx 缓存） ========
    var articleId by mutableIntStateOf(0)
        private set
    /**
     * Maps dpIdx to comment count. It is always replaced with a new map rather than mutated, so
     * the state setter notifies readers.
     */
    var dpStatsMap by mutableStateOf<Map<Int, Int>>(emptyMap())
        private set

    fun initArticle(artId: Int, dpStats: List<DpStat>?) {
        articleId = artId
        // A null list gives an empty map. With a duplicate dpIdx, associate keeps the last entry.
        dpStatsMap = dpStats?.associate { it.dpIdx to it.count } ?: emptyMap()
    }

    fun updateDpStats(dpStats: List<DpStat>?) {
        dpStatsMap = dpStats?.associate { it.dpIdx to it.count } ?: emptyMap()
    }

    /**
     * An index with no entry reads as 0.
     */
    fun getDpCount(dpIdx: Int): Int = dpStatsMap[dpIdx] ?: 0

    // ======== Sheet 状态 ========
    var isSheetOpen by mutableStateOf(false)
        private set
    /**
     * -1 means no paragraph is selected. loadDps and submitDp stop on a negative value.
     */
    var currentDpIdx by mutableIntStateOf(-1)
        private set

    fun openDpSheet(dpIdx: Int, targetDpId: Int = 0) {
        currentDpIdx = dpIdx
        // Negative targets are clamped to 0, which handleLocatedDp treats as nothing to locate.
        locateDpId = targetDpId.coerceAtLeast(0)
        isSheetOpen = true
        // A refresh bumps the generation, so a load still running for a previous paragraph is
        // ignored when it finishes.
        loadDps(refresh = true)
    }

    fun closeDpSheet() {
        isSheetOpen = false
        currentDpIdx = -1
        dps.clear()
        currentPage = 0
        totalPages = 0
        locateDpId = 0
        // 同时关闭回复列表
        closeReplies()
    }

    // ======== 段评列表 ========
    val dps = mutableStateListOf<DpItem>()
    var totalDps by mutableIntStateOf(0)
        private set
    var currentPage by mutableIntStateOf(0)
        private set
    var totalPages by mutableIntStateOf(0)
        private set
    var isLoading by mutableStateOf(false)
        private set
    var isLoadingMore by mutableStateOf(false)
        private set
    /**
     * Incremented by every started list load. A finishing coroutine applies its result and clears
     * the flags only if its captured value is still current.
     */
    private var dpsLoadGen = 0
    var sortType by mutableIntStateOf(0)

    fun changeSortType(type: Int) {
        // Re-selecting the current sort is a no-op, so no refetch happens.
        if (sortType == type) return
        sortType = type
        loadDps(refresh = true)
    }

    fun loadDps(refresh: Boolean = false) {
        if (currentDpIdx < 0) return
        // A refresh supersedes any list request in flight; a next-page load is dropped while one runs.
        if (!refresh && (isLoading || isLoadingMore)) return

        val nextPage = if (refresh) 1 else currentPage + 1
        // Example: with page 3 of 3 loaded, loading more stops. With totalPages still 0, nothing
        // is known yet, so page currentPage + 1 is requested.
        if (!refresh && currentPage >= totalPages && totalPages > 0) return

        val gen = ++dpsLoadGen
        scope.launch {
            if (refresh) isLoading = true else isLoadingMore = true
            try {
                // Page size is fixed at 20. locateDpId is sent only on a refresh.
                val result = withContext(Dispatchers.IO) {
                    DpRepository.getDps(
                        articleId,
                        currentDpIdx,
                        nextPage,
                        20,
                        sortType = sortType,
                        locateDpId = if (refresh) locateDpId else 0
                    )
                }
                // A null result leaves the list untouched. A stale generation is dropped even when
                // it is non-null.
                if (result != null && gen == dpsLoadGen) {
                    if (refresh) dps.clear()
                    dps.addAll(result.dps)
                    totalDps = result.total
                    // currentPage follows the page the result reports rather than nextPage, so the
                    // next load-more continues from there.
                    currentPage = result.page
                    totalPages = result.totalPages

                    if (refresh) {
                        // This runs after the list is filled because it searches dps.
                        handleLocatedDp()
                    }
                }
            } catch (e: Exception) {
                SecurityManager.devLog("loadDps error: ${e.message}")
            } finally {
                // Only the latest load clears the flags, so an older load finishing does not hide
                // the spinner of a newer one.
                if (gen == dpsLoadGen) {
                    isLoading = false
                    isLoadingMore = false
                }
            }
        }
    }

    // ======== 回复列表 ========
    var replyTarget by mutableStateOf<DpItem?>(null)
        private set
    var replyToChild by mutableStateOf<DpItem?>(null)
    val replies = mutableStateListOf<DpItem>()
    var replyPage by mutableIntStateOf(0)
        private set
    var replyTotalPages by mutableIntStateOf(0)
        private set
    var isLoadingReplies by mutableStateOf(false)
        private set
    /**
     * Only openReplies bumps this. loadReplies just captures it.
     */
    private var replyLoadGen = 0
    var isSubmitting by mutableStateOf(false)
        private set
    /**
     * Shared by both lists: set by openDpSheet and openReplies, and sent only with the first page
     * of each.
     */
    private var locateDpId by mutableIntStateOf(0)

    fun openReplies(dp: DpItem, targetDpId: Int = 0) {
        replyTarget = dp
        locateDpId = targetDpId.coerceAtLeast(0)
        replies.clear()
        replyPage = 0
        replyTotalPages = 0
        // Invalidates any reply load still running for a previous target. The loading flag is
        // reset so the loadReplies call below is not blocked by it.
        replyLoadGen++
        isLoadingReplies = false
        loadReplies()
    }

    fun closeReplies() {
        replyTarget = null
        replyToChild = null
        replies.clear()
    }

    fun selectReplyChild(child: DpItem?) {
        replyToChild = child
    }

    fun loadReplies() {
        val target = replyTarget ?: return
        // Only one reply page load runs at a time. Further calls return until it finishes.
        if (isLoadingReplies) return

        val nextPage = replyPage + 1
        if (replyPage >= replyTotalPages && replyTotalPages > 0) return

        // If openReplies runs before this finishes, the captured value no longer matches and the
        // result is discarded.
        val gen = replyLoadGen
        scope.launch {
            isLoadingReplies = true
            try {
                val result = withContext(Dispatchers.IO) {
                    DpRepository.getReplies(
                        articleId,
                        target.dpId,
                        nextPage,
                        locateDpId = if (nextPage == 1) locateDpId else 0
                    )
                }
                if (result != null && gen == replyLoadGen) {
                    replies.addAll(result.replies)
                    replyPage = result.page
                    replyTotalPages = result.totalPages
                }
            } catch (e: Exception) {
                SecurityManager.devLog("loadDpReplies error: ${e.message}")
            } finally {
                if (gen == replyLoadGen) isLoadingReplies = false
            }
        }
    }

    /**
     * Picks the located comment in order: the item flagged isLocatedRoot, then a top-level item
     * with that id, then an item whose locateTargetDpId matches. The reply list opens only when
     * the target is a sub-reply or some loaded item is a located reply with a parent. It passes
     * locateDpId on so the first reply page is located too.
     */
    private fun handleLocatedDp() {
        if (locateDpId <= 0) return
        val located = dps.firstOrNull { it.isLocatedRoot }
            ?: dps.firstOrNull { it.dpId == locateDpId && it.parentId == null }
            ?: dps.firstOrNull { it.locateTargetDpId == locateDpId }
            ?: return
        if (located.locateTargetType == "sub" || dps.any { it.isLocatedReply && it.parentId != null }) {
            openReplies(located, locateDpId)
        }
    }

    // ======== 发送 ========
    fun submitDp(content: String, parentId: Int = 0, onResult: (Boolean, String) -> Unit) {
        // While a submit runs, further calls are dropped without calling onResult.
        if (isSubmitting) return
        // Captured before launching, so a paragraph switch mid-request still credits the original
        // paragraph.
        val dpIdx = currentDpIdx
        if (dpIdx < 0) {
            onResult(false, "请选择段落")
            return
        }

        scope.launch {
            isSubmitting = true
            try {
                val (success, message) = withContext(Dispatchers.IO) {
                    DpRepository.submitDp(articleId, dpIdx, content, parentId)
                }
                // onResult is called on the main thread, before local state is updated.
                onResult(success, message)
                if (success) {
                    // A positive parentId is treated as a reply to replyTarget. Otherwise it is a
                    // new top-level comment.
                    if (parentId > 0) {
                        // 回复成功，刷新回复列表
                        replyTarget?.let { target ->
                            replies.clear()
                            // Paging is reset so that loadReplies starts again from page 1 and the
                            // new reply shows up.
                            replyPage = 0
                            replyTotalPages = 0
                            loadReplies()

                            // 更新 reply count
                            val idx = dps.indexOfFirst { it.dpId == target.dpId }
                            // The reply count is bumped only when the target is present in dps.
                            // replyTarget is updated in the same branch.
                            if (idx >= 0) {
                                dps[idx] = dps[idx].copy(replys = dps[idx].replys + 1)
                                replyTarget = replyTarget?.copy(replys = (replyTarget?.replys ?: 0) + 1)
                            }
                        }
                    } else {
                        // 新发布成功，更新 dp stats
                        val newMap = dpStatsMap.toMutableMap()
                        // Example: with {4: 2}, posting on paragraph 4 gives {4: 3}. A missing
                        // index goes from 0 to 1.
                        newMap[dpIdx] = (newMap[dpIdx] ?: 0) + 1
                        dpStatsMap = newMap

                        // 如果 sheet 打开中，刷新列表
                        if (isSheetOpen && currentDpIdx == dpIdx) {
                            loadDps(refresh = true)
                        }
                    }
                }
            } catch (e: Exception) {
                // Any exception from the repository call reaches onResult as a failure.
                onResult(false, "发送失败")
            } finally {
                isSubmitting = false
            }
        }
    }

    // ======== 点赞 ========
    fun toggleLike(dp: DpItem, inReplyList: Boolean = false) {
        scope.launch {
            // The new state is derived from the dp passed in, not from the current list entry. The
            // list is patched only after the server reports success, so a failure leaves state
            // unchanged.
            val newLiked = !dp.isLiked
            val (success, _) = withContext(Dispatchers.IO) {
                DpRepository.likeDp(articleId, dp.dpId, newLiked)
            }
            if (success) {
                val delta = if (newLiked) 1 else -1
                val updated = dp.copy(
                    likes = dp.likes + delta,
                    isLiked = newLiked
                )
                // inReplyList chooses which list to patch. If the item is no longer present,
                // nothing changes.
                if (inReplyList) {
                    val idx = replies.indexOfFirst { it.dpId == dp.dpId }
                    if (idx >= 0) replies[idx] = updated
                } else {
                    val idx = dps.indexOfFirst { it.dpId == dp.dpId }
                    if (idx >= 0) dps[idx] = updated
                }
            }
        }
    }

    // ======== 删除 ========
    fun deleteDp(dp: DpItem, inReplyList: Boolean = false, onResult: (Boolean, String) -> Unit) {
        scope.launch {
            val (success, message) = withContext(Dispatchers.IO) {
                DpRepository.deleteDp(articleId, dp.dpId)
            }
            onResult(success, message)
            if (success) {
                if (inReplyList) {
                    // Removes every entry with that id.
                    replies.removeAll { it.dpId == dp.dpId }
                    // 更新主列表的 reply count
                    replyTarget?.let { target ->
                        val idx = dps.indexOfFirst { it.dpId == target.dpId }
                        if (idx >= 0) {
                            dps[idx] = dps[idx].copy(replys = (dps[idx].replys - 1).coerceAtLeast(0))
                        }
                        // The count is floored at 0 so it never goes negative.
                        replyTarget = replyTarget?.copy(replys = ((replyTarget?.replys ?: 1) - 1).coerceAtLeast(0))
                    }
                } else {
                    dps.removeAll { it.dpId == dp.dpId }
                    totalDps = (totalDps - 1).coerceAtLeast(0)
                    val newMap = dpStatsMap.toMutableMap()
                    // This uses currentDpIdx at completion time. Example: a count of 1 becomes 0
                    // and the key is removed, so getDpCount reads 0 by default. A count of 3
                    // becomes 2.
                    val count = ((newMap[currentDpIdx] ?: 1) - 1).coerceAtLeast(0)
                    if (count > 0) newMap[currentDpIdx] = count else newMap.remove(currentDpIdx)
                    dpStatsMap = newMap
                }
            }
        }
    }
}
