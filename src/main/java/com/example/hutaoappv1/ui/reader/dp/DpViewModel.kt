/*
 * Holds the Compose-observable state behind an article's per-paragraph comment panel: comment
 * counts per paragraph, a paged comment list for the open paragraph, and a paged reply list for
 * one selected comment. It also runs the submit, like and delete actions. Each network call runs
 * on Dispatchers.IO inside a coroutine launched on the main dispatcher, and results are written
 * back to the state fields there. initArticle sets articleId for every later request, and
 * openDpSheet sets currentDpIdx, which loadDps and submitDp require to be non-negative. The two
 * Job fields record the latest load, so a replaced job's finally block leaves the newer job's
 * loading flag alone.
 */
package com.example.hutaoappv1.ui.reader.dp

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

class DpViewModel {

    /**
     * SupervisorJob keeps one failed child from cancelling the others. Main.immediate starts
     * launch bodies at once when the caller is already on the main thread, so loading flags flip
     * before the caller returns.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private var dpsJob: Job? = null
    private var repliesJob: Job? = null

    /** 文章 id */
    var articleId by mutableIntStateOf(0)
        private set

    /** 段落想法计数 map<dpIdx, count> */
    var dpStatsMap by mutableStateOf<Map<Int, Int>>(emptyMap())
        private set

    /** 段落想 bottom sheet 是否打开 */
    var isSheetOpen by mutableStateOf(false)
        private set

    /** 当前打开的段落ID */
    var currentDpIdx by mutableIntStateOf(-1)
        private set

    /** 段落想列表 */
    val dps = mutableStateListOf<DpItem>()
    /**
     * totalDps, currentPage and totalPages mirror the server's last response; currentPage 0 means
     * no page has loaded yet.
     */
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

    /** 排序方式 */
    var sortType by mutableIntStateOf(0)

    /** 回复目标想（看回复的那条） */
    var replyTarget by mutableStateOf<DpItem?>(null)
        private set

    /** 选中一条子回复时，用来回复它 */
    var replyToChild by mutableStateOf<DpItem?>(null)

    /** 回复列表 */
    val replies = mutableStateListOf<DpItem>()
    var replyPage by mutableIntStateOf(0)
        private set
    var replyTotalPages by mutableIntStateOf(0)
        private set
    var isLoadingReplies by mutableStateOf(false)
        private set

    var isSubmitting by mutableStateOf(false)
        private set

    /**
     * Cancels every coroutine this class launched, including pending loads, submits, likes and
     * deletes.
     */
    fun dispose() {
        scope.cancel()
    }

    /** 初始化 */
    fun initArticle(artId: Int, dpStats: List<DpStat>?) {
        articleId = artId
        // A null list gives an empty map; if a dpIdx repeats, the later entry's count wins.
        dpStatsMap = dpStats?.associate { it.dpIdx to it.count } ?: emptyMap()
    }

    /** 刷新段落想数據 */
    fun updateDpStats(dpStats: List<DpStat>?) {
        dpStatsMap = dpStats?.associate { it.dpIdx to it.count } ?: emptyMap()
    }

    /** 获取指定段落的想数 */
    fun getDpCount(dpIdx: Int): Int = dpStatsMap[dpIdx] ?: 0

    /** 打开段落想面板 */
    fun openDpSheet(dpIdx: Int) {
        currentDpIdx = dpIdx
        isSheetOpen = true
        // currentDpIdx must be set first, because loadDps returns early while it is negative.
        loadDps(true)
    }

    /** 关闭面板 */
    fun closeDpSheet() {
        isSheetOpen = false
        currentDpIdx = -1
        dps.clear()
        currentPage = 0
        totalPages = 0
        // Also drops the reply target, so the reply panel does not outlive the sheet.
        closeReplies()
    }

    /** 加载段落想（分页） */
    fun loadDps(refresh: Boolean = false) {
        // A refresh cancels any list load still in flight and starts over; a load-more requested
        // while a page is still loading is dropped rather than queued.
        if (currentDpIdx < 0 || (!refresh && (isLoading || isLoadingMore))) return
        // A refresh always asks for page 1; otherwise, with currentPage 2, page 3 is requested.
        val page = if (refresh) 1 else currentPage + 1
        // Stops once the last page is loaded, for example currentPage 3 and totalPages 3.
        // totalPages 0 means no page count is known yet, so loading is allowed.
        if (!refresh && currentPage >= totalPages && totalPages > 0) return

        if (refresh) dpsJob?.cancel()
        dpsJob = scope.launch {
            if (refresh) isLoading = true else isLoadingMore = true
            try {
                val result = withContext(Dispatchers.IO) {
                    DpRepository.getDps(articleId, currentDpIdx, page, 20, sortType)
                }
                // A null result leaves the list as it was; the clear happens here so old items
                // stay visible until new data arrives.
                result?.let {
                    if (refresh) dps.clear()
                    dps.addAll(it.dps)
                    totalDps = it.total
                    currentPage = it.page
                    totalPages = it.totalPages
                }
            } catch (e: Exception) {
                SecurityManager.devLog("loadDps error: ${e.message}")
            } finally {
                // A refresh may replace dpsJob while this job finishes. Only the current job
                // clears the flags, so a cancelled old job cannot reset isLoading under the new
                // one.
                if (dpsJob == coroutineContext[Job]) {
                    isLoading = false
                    isLoadingMore = false
                }
            }
        }
    }

    /** 切换排序 */
    fun changeSortType(type: Int) {
        // Choosing the current sort again is a no-op, with no reload.
        if (sortType == type) return
        sortType = type
        loadDps(true)
    }

    /** 打开回复列表 */
    fun openReplies(dp: DpItem) {
        replyTarget = dp
        repliesJob?.cancel()
        // The cancelled job's finally sees repliesJob replaced and skips the reset. Without
        // clearing it here, the loadReplies call below would return at its isLoadingReplies check.
        isLoadingReplies = false
        replies.clear()
        replyPage = 0
        replyTotalPages = 0
        loadReplies()
    }

    /** 关闭回复面板 */
    fun closeReplies() {
        // Paging counters are left as they are; openReplies resets them before the next load.
        replyTarget = null
        replyToChild = null
        replies.clear()
    }

    /** 选中一条子回复用于回复 */
    fun selectReplyChild(child: DpItem?) {
        replyToChild = child
    }

    /** 加载回复列表（分页） */
    fun loadReplies() {
        val target = replyTarget ?: return
        if (isLoadingReplies) return
        val page = replyPage + 1
        // Same end-of-pages rule as loadDps; replies have no refresh mode, and each page is
        // appended.
        if (replyPage >= replyTotalPages && replyTotalPages > 0) return

        repliesJob = scope.launch {
            isLoadingReplies = true
            try {
                val result = withContext(Dispatchers.IO) {
                    DpRepository.getReplies(articleId, target.dpId, page)
                }
                result?.let {
                    replies.addAll(it.replies)
                    replyPage = it.page
                    replyTotalPages = it.totalPages
                }
            } catch (e: Exception) {
                SecurityManager.devLog("loadDpReplies error: ${e.message}")
            } finally {
                if (repliesJob == coroutineContext[Job]) isLoadingReplies = false
            }
        }
    }

    /** 发送段落想或回复
     *  @param parentId 顶层想传 0，子回复传父想id
     */
    fun submitDp(content: String, parentId: Int = 0, onResult: (Boolean, String) -> Unit) {
        // A second submit during a pending one returns without calling onResult.
        if (isSubmitting) return
        // Captured up front, so the count update below credits the paragraph the comment was sent
        // for, even if the sheet changes meanwhile.
        val dpIdx = currentDpIdx
        if (dpIdx < 0) {
            onResult(false, "请选择段落")
            return
        }
        scope.launch {
            isSubmitting = true
            try {
                val (ok, msg) = withContext(Dispatchers.IO) {
                    DpRepository.submitDp(articleId, dpIdx, content, parentId)
                }
                // The caller hears the result before the local state updates below.
                onResult(ok, msg)
                if (ok) {
                    if (parentId > 0) {
                        // 子回复成功 — 本地更新
                        replyTarget?.let { target ->
                            replies.clear()
                            // Resetting the paging makes loadReplies fetch page 1 again, though it
                            // returns at once if a reply load is still running.
                            replyPage = 0
                            replyTotalPages = 0
                            loadReplies()
                            // 父想的 replys 也要+1
                            val idx = dps.indexOfFirst { it.dpId == target.dpId }
                            if (idx >= 0) {
                                // Bumps the parent's reply count, for example from 4 to 5.
                                // replyTarget is updated only when the parent is found in dps.
                                val updated = dps[idx].copy(replys = dps[idx].replys + 1)
                                dps[idx] = updated
                                replyTarget = replyTarget?.copy(replys = (replyTarget?.replys ?: 0) + 1)
                            }
                        }
                    } else {
                        // 顶层想成功 — 更新计数
                        val map = dpStatsMap.toMutableMap()
                        // For example, a count of 2 becomes 3. Assigning a new map is what
                        // notifies observers of dpStatsMap.
                        map[dpIdx] = (map[dpIdx] ?: 0) + 1
                        dpStatsMap = map
                        // 如果面板还打开着，刷新列表
                        if (isSheetOpen && currentDpIdx == dpIdx) {
                            loadDps(true)
                        }
                    }
                }
            } catch (e: Exception) {
                onResult(false, "发送失败")
            } finally {
                isSubmitting = false
            }
        }
    }

    /** 切换点赞 */
    fun toggleLike(dp: DpItem, inReplyList: Boolean = false) {
        scope.launch {
            // The new state comes from the passed snapshot. Nothing changes locally until the
            // server reports success.
            val targetState = !dp.isLiked
            val (ok, _) = withContext(Dispatchers.IO) {
                DpRepository.likeDp(articleId, dp.dpId, targetState)
            }
            if (ok) {
                val delta = if (targetState) 1 else -1
                // For example, likes 10 with isLiked false becomes likes 11 with isLiked true. If
                // the item is missing from the chosen list, nothing is replaced.
                val updated = dp.copy(likes = dp.likes + delta, isLiked = targetState)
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

    /** 删除想 */
    fun deleteDp(dp: DpItem, inReplyList: Boolean = false, onResult: (Boolean, String) -> Unit) {
        scope.launch {
            val (ok, msg) = withContext(Dispatchers.IO) {
                DpRepository.deleteDp(articleId, dp.dpId)
            }
            onResult(ok, msg)
            if (ok) {
                if (inReplyList) {
                    replies.removeAll { it.dpId == dp.dpId }
                    replyTarget?.let {
                        val idx = dps.indexOfFirst { p -> p.dpId == it.dpId }
                        if (idx >= 0) {
                            // Deleting a reply lowers its parent's reply count in dps and in
                            // replyTarget, never below 0.
                            dps[idx] = dps[idx].copy(replys = (dps[idx].replys - 1).coerceAtLeast(0))
                        }
                        replyTarget = replyTarget?.copy(replys = ((replyTarget?.replys ?: 1) - 1).coerceAtLeast(0))
                    }
                } else {
                    dps.removeAll { it.dpId == dp.dpId }
                    totalDps = (totalDps - 1).coerceAtLeast(0)
                    // 更新计数
                    val map = dpStatsMap.toMutableMap()
                    // Uses currentDpIdx as it stands when the delete completes. A count of 1 drops
                    // to 0 and the key is removed, so getDpCount falls back to 0.
                    val count = ((map[currentDpIdx] ?: 1) - 1).coerceAtLeast(0)
                    if (count > 0) map[currentDpIdx] = count else map.remove(currentDpIdx)
                    dpStatsMap = map
                }
            }
        }
    }
}
