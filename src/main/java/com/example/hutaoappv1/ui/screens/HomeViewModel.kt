/*
 * Keeps one list state for each of five ranking tabs and loads their pages from a remote endpoint.
 * Selecting an empty tab, refreshing and loading more all end in loadRankList. It launches a
 * coroutine, marks the tab busy, fetches one page on the IO dispatcher, then writes merged results
 * or an error message into that tab's state. Every change goes through updateState, which swaps in
 * a new list so Compose observes it. A successful refresh also raises an update tip, which a
 * second coroutine clears two seconds later.
 */
package com.example.hutaoappv1.ui.screens

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.hutaoappv1.config.AppConfig
import com.example.hutaoappv1.data.model.RankItem
import com.example.hutaoappv1.data.model.RankResponse
import com.example.hutaoappv1.data.model.UserSession
import com.example.hutaoappv1.security.SecureRequestHelper
import com.example.hutaoappv1.security.SecurityManager
import com.google.gson.Gson
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class HomeViewModel : ViewModel() {

    private val gson = Gson()

    // 排行类型定义
    val rankTypes = listOf("all", "day", "week", "month", "trash")
    /**
     * Read in parallel with rankTypes, so the same index selects both the request value and the
     * tab label.
     */
    val rankTypeNames = listOf("总榜", "日榜", "周榜", "月榜", "反榜")

    // 每个排行类型的状态
    data class RankCategoryState(
        var items: List<RankItem> = emptyList(),
        var isLoading: Boolean = false,
        var isRefreshing: Boolean = false,
        var isLoadingMore: Boolean = false,
        var currentPage: Int = 1,
        var totalPages: Int = 0,
        var hasMore: Boolean = true,
        var lastUpdateTime: Long = 0L,
        var showUpdateTip: Boolean = false,
        var errorMsg: String? = null
    )

    // 各排行类型状态
    var categoryStates by mutableStateOf(List(rankTypes.size) { RankCategoryState() })
        /**
         * Only updateState assigns this, and it always assigns a fresh list rather than editing
         * the current one.
         */
        private set

    // 当前选中的tab
    var selectedCategoryIndex by mutableIntStateOf(0)
        private set

    // 切换分类
    fun selectCategory(index: Int) {
        selectedCategoryIndex = index
        val state = categoryStates[index]
        // A tab that already holds items is not reloaded when revisited.
        if (state.items.isEmpty() && !state.isLoading) {
            loadRankList(index, refresh = true)
        }
    }

    // 加载排行榜列表
    fun loadRankList(categoryIndex: Int, refresh: Boolean = false) {
        val rankType = rankTypes[categoryIndex]
        viewModelScope.launch {
            // 更新加载状态
            updateState(categoryIndex) {
                if (refresh) it.copy(isRefreshing = true, errorMsg = null)
                else it.copy(isLoadingMore = true, errorMsg = null)
            }

            // Refresh always asks for page 1; otherwise the next page is derived from stored
            // state, e.g. currentPage 3 requests page 4.
            val page = if (refresh) 1 else categoryStates[categoryIndex].currentPage + 1

            val response = fetchRankList(rankType, page)

            if (response != null && response.code == 0 && response.data != null) {
                val data = response.data
                updateState(categoryIndex) {
                    it.copy(
                        isLoading = false,
                        isRefreshing = false,
                        isLoadingMore = false,
                        items = if (refresh) data.list else it.items + data.list,
                        currentPage = data.page,
                        totalPages = data.totalPages,
                        hasMore = data.page < data.totalPages,
                        lastUpdateTime = System.currentTimeMillis(),
                        showUpdateTip = refresh,
                        errorMsg = null
                    )
                }

                // 显示更新提示2秒后隐藏
                if (refresh) {
                    hideUpdateTipAfterDelay(categoryIndex)
                }
            } else {
                // On failure, existing items and paging are kept. A null response, from a network
                // or parse error, falls back to the default message.
                val errMsg = response?.message ?: "加载失败"
                updateState(categoryIndex) {
                    it.copy(
                        isLoading = false,
                        isRefreshing = false,
                        isLoadingMore = false,
                        errorMsg = errMsg
                    )
                }
            }
        }
    }

    // 加载更多
    fun loadMore(categoryIndex: Int) {
        val state = categoryStates[categoryIndex]
        // Skips the request while a load-more is in progress or after the last page.
        if (state.isLoadingMore || !state.hasMore) return

        viewModelScope.launch {
            updateState(categoryIndex) { it.copy(isLoadingMore = true) }
            loadRankList(categoryIndex, refresh = false)
        }
    }

    // 刷新
    fun refresh(categoryIndex: Int) {
        loadRankList(categoryIndex, refresh = true)
    }

    private fun hideUpdateTipAfterDelay(categoryIndex: Int) {
        viewModelScope.launch {
            // The tip stays visible for two seconds.
            delay(2000)
            updateState(categoryIndex) { it.copy(showUpdateTip = false) }
        }
    }

    /**
     * Copies the list, rebuilds only the entry at index through the lambda and assigns the copy,
     * leaving other tabs untouched.
     */
    private fun updateState(index: Int, update: (RankCategoryState) -> RankCategoryState) {
        val newList = categoryStates.toMutableList()
        newList[index] = update(newList[index])
        categoryStates = newList
    }

    // 拉取排行榜数据
    private suspend fun fetchRankList(rankType: String, page: Int, pageSize: Int = 20): RankResponse? = withContext(Dispatchers.IO) {
        try {
            val params = mutableMapOf<String, Any>(
                "merchant_id" to AppConfig.MERCHANT_ID,
                "site_id" to AppConfig.SITE_ID,
                "rank_type" to rankType,
                "page" to page,
                "page_size" to pageSize
            )
            // The token is sent only when the session holds a non-empty one.
            UserSession.token.takeIf { it.isNotEmpty() }?.let { params["token"] = it }

            val result = SecureRequestHelper.postEncrypted(
                "http://203.0.113.10:54726/api/app/an/a/api/get_rank_list.php",
                params,
                SecureRequestHelper.Options(logTag = "fetchRankList")
            )

            if (result != null) {
                // The decrypted result is re-serialized and parsed again so its structure maps
                // onto RankResponse fields.
                val json = gson.toJson(result)
                gson.fromJson(json, RankResponse::class.java)
            } else null
        } catch (e: Exception) {
            SecurityManager.devLog("fetchRankList error: ${e.message}")
            null
        }
    }
}
