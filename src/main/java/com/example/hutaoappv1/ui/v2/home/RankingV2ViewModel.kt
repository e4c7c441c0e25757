/*
 * Keeps paginated ranking lists for the short and long categories, storing each sub-ranking under
 * its own key in one Compose-observed map. The UI calls loadFirstPageIfNeeded on tab switch,
 * refresh on pull and loadMore on scroll. Each of these launches a coroutine that marks the state
 * busy, calls fetchPage, then writes the outcome back through update. fetchPage picks the article
 * or book endpoint by category; both post the parameters on the IO dispatcher and turn the
 * returned map into a typed response. Any failure along the way collapses to null, which callers
 * turn into cleared flags.
 */
package com.example.hutaoappv1.ui.v2.home

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.example.hutaoappv1.config.AppConfig
import com.example.hutaoappv1.data.model.BookRankResponse
import com.example.hutaoappv1.data.model.RankResponse
import com.example.hutaoappv1.data.model.RankingDisplayItem
import com.example.hutaoappv1.data.model.UserSession
import com.example.hutaoappv1.security.SecureRequestHelper
import com.example.hutaoappv1.security.SecurityManager
import com.google.gson.Gson

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 排行榜 V2 的列表状态管理。
 *
 * 设计要点：
 * - 短篇榜 / 长篇榜 × 各子榜 (总/日/小时/周/月/反) 共用一个 ViewModel，
 *   按「categoryKey = type-rankKey」分别维护每个榜单自己的 list / page /
 *   isLoading 等状态。这样在用户切换榜单时不会丢失已加载的数据。
 * - 请求失败只会显示错误提示，让用户下一次重试。
 */
class RankingV2ViewModel : ViewModel() {

    enum class RankCategory(val title: String) {
        SHORT("短篇"),
        LONG("长篇")
    }

    /** 短篇子榜种类；长篇额外去掉"反榜" */
    data class RankTypeOption(val title: String, val key: String)

    private val shortTypes = listOf(
        RankTypeOption("总榜", "all"),
        RankTypeOption("日榜", "day"),
        RankTypeOption("小时榜", "hour"),
        RankTypeOption("周榜", "week"),
        RankTypeOption("月榜", "month"),
        RankTypeOption("反榜", "trash")
    )
    /**
     * Long rankings reuse the short options minus the "trash" key, so they get five options in the
     * same order.
     */
    private val longTypes = shortTypes.filter { it.key != "trash" }

    fun typesFor(category: RankCategory): List<RankTypeOption> =
        if (category == RankCategory.SHORT) shortTypes else longTypes

    /** 每个榜单的列表状态 */
    data class ListState(
        val items: List<RankingDisplayItem> = emptyList(),
        val isLoading: Boolean = false,
        val isRefreshing: Boolean = false,
        val isLoadingMore: Boolean = false,
        val currentPage: Int = 1,
        val totalPages: Int = 0,
        val showRefreshToast: Boolean = false,
        /** 最近一次加载失败的提示消息，下次重试成功后会被清空 */
        val errorMsg: String? = null,
        /** 是否至少完成过一次首页加载（成功或失败均算） */
        val loaded: Boolean = false
    ) {
        /**
         * With the default totalPages of 0 this is false, so loadMore does nothing until a first
         * page has succeeded; page 3 of 3 also gives false.
         */
        val hasMore: Boolean get() = currentPage < totalPages
    }

    private val gson = Gson()

    /**
     * The whole map is replaced on every change so Compose sees a new reference and recomposes;
     * only update writes it.
     */
    var states: Map<String, ListState> by mutableStateOf(emptyMap())
        private set

    /**
     * For example, SHORT with "day" gives "SHORT-day".
     */
    fun keyFor(category: RankCategory, rankKey: String) = "${category.name}-$rankKey"

    /**
     * Unknown keys get a fresh default state that is not stored in the map.
     */
    fun stateFor(key: String): ListState = states[key] ?: ListState()

    private fun update(key: String, block: (ListState) -> ListState) {
        // Copies the map, applies block to the stored state (or a default one when the key is
        // absent), then reassigns the copy.
        states = states.toMutableMap().also { map ->
            map[key] = block(map[key] ?: ListState())
        }
    }

    /** 切换榜单时如果还没加载过就触发首次加载；加载过则不重新加载。 */
    fun loadFirstPageIfNeeded(category: RankCategory, rankKey: String) {
        val key = keyFor(category, rankKey)
        val state = states[key]
        // A list that was loaded, even one whose load failed, is not fetched again here; retrying
        // has to go through refresh or loadFirstPage.
        if (state != null && (state.loaded || state.isLoading)) return
        loadFirstPage(category, rankKey, refresh = false)
    }

    /** 加载第一页；refresh=true 时保留旧 items 并在成功后展示刷新 toast，否则先清空旧 items。 */
    fun loadFirstPage(category: RankCategory, rankKey: String, refresh: Boolean = false) {
        val key = keyFor(category, rankKey)
        viewModelScope.launch {
            update(key) {
                // A refresh keeps the current items on screen; a normal load clears them and
                // resets paging to 1/0, so hasMore stays false while it runs.
                if (refresh) {
                    it.copy(isRefreshing = true, errorMsg = null)
                } else {
                    it.copy(isLoading = true, items = emptyList(),
                        currentPage = 1, totalPages = 0, errorMsg = null)
                }
            }

            val result = fetchPage(category, rankKey, 1)
            if (result != null) {
                update(key) {
                    // Page numbers come from the server response rather than the requested page 1.
                    it.copy(
                        items = result.first,
                        isLoading = false,
                        isRefreshing = false,
                        isLoadingMore = false,
                        currentPage = result.second,
                        totalPages = result.third,
                        showRefreshToast = refresh,
                        errorMsg = null,
                        loaded = true
                    )
                }
                // The toast is shown and later hidden only after a successful refresh.
                if (refresh) hideToastAfterDelay(key)
            } else {
                // On failure the items stay as they were: old items remain after a refresh, and
                // the list stays empty after a first load.
                update(key) {
                    it.copy(
                        isLoading = false,
                        isRefreshing = false,
                        isLoadingMore = false,
                        errorMsg = "加载失败，请检查网络连接",
                        loaded = true
                    )
                }
            }
        }
    }

    fun refresh(category: RankCategory, rankKey: String) {
        loadFirstPage(category, rankKey, refresh = true)
    }

    /**
     * 加载下一页：
     *  1. 入口检查 `state.isLoadingMore`：如果已经有加载更多请求在进行，直接 return，
     *     避免重复触发
     *  2. 发起请求前设 isLoadingMore=true
     *  3. 请求完成后合并结果到 items，并显式设 isLoadingMore=false
     */
    fun loadMore(category: RankCategory, rankKey: String) {
        val key = keyFor(category, rankKey)
        // A key with no state has never been loaded, so there is nothing to append to.
        val state = states[key] ?: return
        if (state.isLoadingMore || !state.hasMore) return
        viewModelScope.launch {
            update(key) { it.copy(isLoadingMore = true) }
            // The next page is taken from the snapshot read before launch; with currentPage 2 and
            // totalPages 5 it requests page 3.
            val result = fetchPage(category, rankKey, state.currentPage + 1)
            if (result != null) {
                update(key) {
                    it.copy(
                        items = it.items + result.first,
                        isLoadingMore = false,
                        currentPage = result.second,
                        totalPages = result.third
                    )
                }
            } else {
                // A failed page sets no errorMsg; only the flag is cleared, so the next scroll
                // requests the same page again.
                update(key) { it.copy(isLoadingMore = false) }
            }
        }
    }

    private fun hideToastAfterDelay(key: String) {
        viewModelScope.launch {
            // The refresh toast stays visible for 900 ms.
            delay(900)
            update(key) { it.copy(showRefreshToast = false) }
        }
    }

    /** 拉取一页数据，返回 (items, page, totalPages) 或 null（失败）。 */
    private suspend fun fetchPage(
        category: RankCategory,
        rankKey: String,
        page: Int
    ): Triple<List<RankingDisplayItem>, Int, Int>? = when (category) {
        RankCategory.SHORT -> {
            val resp = fetchArticleRank(rankType = rankKey, page = page)
            val data = resp?.data
            // Only code 0 with non-null data counts as success; any other code yields null, the
            // same as a network failure.
            if (resp?.code == 0 && data != null)
                Triple(data.list.map { RankingDisplayItem.fromArticle(it) }, data.page, data.totalPages)
            else null
        }
        RankCategory.LONG -> {
            val resp = fetchBookRank(rankType = rankKey, page = page)
            val data = resp?.data
            if (resp?.code == 0 && data != null)
                Triple(data.list.map { RankingDisplayItem.fromBook(it) }, data.page, data.totalPages)
            else null
        }
    }

    // ---------------- 网络请求 ----------------

    private suspend fun fetchArticleRank(
        rankType: String,
        page: Int,
        pageSize: Int = 20
    ): RankResponse? = withContext(Dispatchers.IO) {
        try {
            val map = securePost(
                "http://203.0.113.10:54726/api/app/an/a/api/get_rank_list.php",
                buildParams(rankType, page, pageSize),
                logTag = "fetchArticleRank"
            ) ?: return@withContext null
            // The untyped map is serialized back to JSON and parsed again to obtain the typed
            // RankResponse.
            gson.fromJson(gson.toJson(map), RankResponse::class.java)
        } catch (e: Exception) {
            // Exceptions from the request or the parsing are logged and reported to fetchPage as
            // null.
            SecurityManager.devLog("fetchArticleRank error: ${e.message}")
            null
        }
    }

    private suspend fun fetchBookRank(
        rankType: String,
        page: Int,
        pageSize: Int = 20
    ): BookRankResponse? = withContext(Dispatchers.IO) {
        try {
            val map = securePost(
                "http://203.0.113.10:54726/api/app/an/a/api/get_book_rank_list.php",
                buildParams(rankType, page, pageSize),
                logTag = "fetchBookRank"
            ) ?: return@withContext null
            // The same round-trip builds a BookRankResponse for the long rankings.
            gson.fromJson(gson.toJson(map), BookRankResponse::class.java)
        } catch (e: Exception) {
            SecurityManager.devLog("fetchBookRank error: ${e.message}")
            null
        }
    }

    private fun buildParams(rankType: String, page: Int, pageSize: Int): MutableMap<String, Any> =
        mutableMapOf<String, Any>(
            "merchant_id" to AppConfig.MERCHANT_ID,
            "site_id" to AppConfig.SITE_ID,
            "rank_type" to rankType,
            "page" to page,
            "page_size" to pageSize
        ).also {
            // The token is sent only when the session has a non-empty one.
            if (UserSession.token.isNotEmpty()) it["token"] = UserSession.token
        }

    /**
     * This call blocks its thread, which is why both fetch functions run it inside
     * withContext(Dispatchers.IO).
     */
    private fun securePost(
        url: String,
        params: Map<String, Any>,
        logTag: String
    ): Map<String, Any?>? = SecureRequestHelper.postEncryptedBlocking(
        url, params,
        SecureRequestHelper.Options(logTag = logTag)
    )
}
