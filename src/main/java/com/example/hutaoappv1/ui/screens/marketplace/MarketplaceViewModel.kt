/*
 * Holds the Compose state for four marketplace screens: the home goods list, goods detail, order
 * list and order detail. It fills that state by calling MarketplaceRepository from coroutines in
 * viewModelScope. Each screen's state is an immutable snapshot replaced through copy, and its
 * loading flags double as guards against overlapping requests. Detail actions feed the other
 * screens: a successful exchange or ad reward reloads the home list and star balance, and an
 * exchange without an order id reloads the orders list. One-shot messages and event ids stay set
 * until the UI calls the matching consume function. Reward polling only acts after startAdExchange
 * has stored a pending id.
 */
package com.example.hutaoappv1.ui.screens.marketplace

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.hutaoappv1.data.model.UserSession
import com.example.hutaoappv1.marketplace.MarketplaceAdStatusData
import com.example.hutaoappv1.marketplace.MarketplaceExchangeGoodsData
import com.example.hutaoappv1.marketplace.MarketplaceRepository
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class MarketplaceViewModel : ViewModel() {

    /**
     * The star balance is seeded from UserSession when the view model is created and re-read from
     * it after each successful home load.
     */
    var homeState by mutableStateOf(
        MarketplaceHomeUiState(
            starBalance = UserSession.userInfo.points
        )
    )
        /**
         * The setter is open to the whole module, not only this class.
         */
        internal set

    var detailState by mutableStateOf(MarketplaceDetailUiState())
        private set

    var ordersState by mutableStateOf(MarketplaceOrdersUiState())
        private set

    var orderDetailState by mutableStateOf(MarketplaceOrderDetailUiState())
        private set

    /**
     * The selected tab index points into this list, and each tab's status is passed to getOrders.
     * A null status is sent for the first tab; statuses 1 to 3 filter by order state.
     */
    val orderTabs = listOf(
        MarketplaceOrderTab(label = "全部", status = null),
        MarketplaceOrderTab(label = "待发货", status = 1),
        MarketplaceOrderTab(label = "已发货", status = 2),
        MarketplaceOrderTab(label = "已完成", status = 3)
    )

    var latestActionMessage by mutableStateOf<String?>(null)
        private set

    var latestExchangeResult by mutableStateOf<MarketplaceExchangeGoodsData?>(null)
        private set

    var latestHomeSuccessMessage by mutableStateOf<String?>(null)
        private set

    /**
     * Becomes true only after the first fully successful home load. It decides whether a refresh
     * announces success by default and whether reselecting the current category is skipped.
     */
    internal var homeInitialized by mutableStateOf(false)
    private var ordersInitialized by mutableStateOf(false)
    /**
     * The countdown job is kept so a new detail load can cancel the previous countdown, and the
     * orders job so a tab switch can cancel a load for the old tab.
     */
    private var detailCountdownJob: Job? = null
    private var ordersLoadJob: Job? = null

    fun consumeActionMessage() {
        latestActionMessage = null
    }

    fun consumeHomeSuccessMessage() {
        latestHomeSuccessMessage = null
    }

    fun consumeDetailAdMessage() {
        detailState = detailState.copy(adMessage = null)
    }

    fun consumeAdCloseEvent() {
        // An adSuccessCloseEventId of 0 marks the close event as handled.
        detailState = detailState.copy(adSuccessCloseEventId = 0L)
    }

    /**
     * Triggers the first home load at most while nothing is loading. It passes refresh = true, and
     * because homeInitialized is still false no refresh-success event is raised.
     */
    fun ensureHomeLoaded() {
        if (!homeInitialized && !homeState.isLoading) {
            loadHome(refresh = true)
        }
    }

    /**
     * refresh = true sets isRefreshing and keeps the current list visible; false sets isLoading.
     * By default a success event is raised only for refreshes after the first successful load. Any
     * call made while a load or refresh is running returns immediately.
     */
    fun loadHome(refresh: Boolean = false, notifyRefreshSuccess: Boolean = refresh && homeInitialized) {
        if (homeState.isLoading || homeState.isRefreshing) return
        viewModelScope.launch {
            homeState = homeState.copy(
                isLoading = !refresh,
                isRefreshing = refresh,
                errorMessage = null
            )
            // Categories are fetched first and goods second, for the selected category and page 1.
            // A failure at either step ends the load with that step's message; after a goods
            // failure the fetched categories are still kept.
            val tabsResult = MarketplaceRepository.getCategories()
            if (!tabsResult.success) {
                homeState = homeState.copy(
                    isLoading = false,
                    isRefreshing = false,
                    errorMessage = tabsResult.message
                )
                return@launch
            }

            val tabs = tabsResult.data?.categories.orEmpty()
            // An existing selection is kept. Otherwise the first category is chosen, or 0 when the
            // category list is empty.
            val selectedCategoryId = homeState.selectedCategoryId ?: tabs.firstOrNull()?.id ?: 0
            val goodsResult = MarketplaceRepository.getGoods(selectedCategoryId, 1)
            if (!goodsResult.success) {
                homeState = homeState.copy(
                    categories = tabs,
                    selectedCategoryId = selectedCategoryId,
                    isLoading = false,
                    isRefreshing = false,
                    errorMessage = goodsResult.message
                )
                return@launch
            }

            // hasMore compares items covered so far with the total. For example, page 2 with limit
            // 10 and total 25 gives 20 < 25, so there is more; page 3 gives 30, so there is not. A
            // missing limit counts as 10 and a missing total as 0.
            homeState = homeState.copy(
                isLoading = false,
                isRefreshing = false,
                errorMessage = null,
                categories = tabs,
                selectedCategoryId = selectedCategoryId,
                goods = goodsResult.data?.list ?: emptyList(),
                page = goodsResult.data?.page ?: 1,
                hasMore = (goodsResult.data?.page ?: 1) * (goodsResult.data?.limit ?: 10) < (goodsResult.data?.total ?: 0),
                starBalance = UserSession.userInfo.points,
                refreshSuccessEventId = if (notifyRefreshSuccess) {
                    System.currentTimeMillis()
                } else {
                    homeState.refreshSuccessEventId
                }
            )
            homeInitialized = true
        }
    }

    fun selectCategory(categoryId: Int) {
        // Tapping the already selected category is ignored once home has loaded. Otherwise the
        // list and paging are reset before loading, so goods from the old category never stay on
        // screen.
        if (homeState.selectedCategoryId == categoryId && homeInitialized) return
        homeState = homeState.copy(
            selectedCategoryId = categoryId,
            goods = emptyList(),
            errorMessage = null,
            page = 1,
            hasMore = true
        )
        loadHome(refresh = false)
    }

    fun loadMoreGoods() {
        // Paging is refused before the first page has produced any goods, during a full load, or
        // while another page is in flight.
        if (homeState.isLoadingMore || !homeState.hasMore || homeState.isLoading || homeState.goods.isEmpty()) return
        viewModelScope.launch {
            homeState = homeState.copy(isLoadingMore = true)
            // The page number comes from the current state, so after page 2 the request asks for
            // page 3 and the response's page replaces it.
            val nextPage = homeState.page + 1
            val result = MarketplaceRepository.getGoods(homeState.selectedCategoryId, nextPage)
            if (result.success) {
                val data = result.data
                homeState = homeState.copy(
                    goods = homeState.goods + (data?.list ?: emptyList()),
                    isLoadingMore = false,
                    page = data?.page ?: nextPage,
                    hasMore = (data?.page ?: nextPage) * (data?.limit ?: 10) < (data?.total ?: 0)
                )
            } else {
                // On failure, goods and page stay as they were, so the next call asks for the same
                // page again.
                homeState = homeState.copy(
                    isLoadingMore = false,
                    errorMessage = result.message
                )
            }
        }
    }

    fun loadGoodsDetail(goodsId: Long, refresh: Boolean = false) {
        // Overlapping detail loads are dropped. A non-refresh call for goods already on screen is
        // a no-op.
        if (detailState.isLoading || detailState.isRefreshing) return
        if (!refresh && detailState.goodsId == goodsId && detailState.goods != null) return

        viewModelScope.launch {
            // A refresh keeps the current content and only marks it refreshing. A first load
            // builds a fresh state that keeps only the selected tab, dropping the previous goods,
            // countdown, ad flow and events.
            detailState = if (refresh) {
                detailState.copy(
                    goodsId = goodsId,
                    isRefreshing = true,
                    errorMessage = null
                )
            } else {
                MarketplaceDetailUiState(
                    goodsId = goodsId,
                    isLoading = true,
                    selectedTab = detailState.selectedTab
                )
            }

            val result = MarketplaceRepository.getGoodsDetail(goodsId)
            if (result.success && result.data != null) {
                // A null, zero or negative countdown is treated as no countdown.
                val countdown = result.data.goods.time_rule.countdown?.takeIf { it > 0 }
                detailState = detailState.copy(
                    goods = result.data.goods,
                    recentBuyers = result.data.recent_buyers,
                    isLoading = false,
                    isRefreshing = false,
                    errorMessage = null,
                    countdownSeconds = countdown,
                    refreshSuccessEventId = if (refresh) {
                        System.currentTimeMillis()
                    } else {
                        detailState.refreshSuccessEventId
                    }
                )
                // A positive countdown starts the ticker. Otherwise any ticker left from an
                // earlier load is cancelled so it cannot overwrite countdownSeconds.
                if (countdown != null) {
                    startDetailCountdown(goodsId, countdown)
                } else {
                    detailCountdownJob?.cancel()
                }
            } else {
                detailState = detailState.copy(
                    isLoading = false,
                    isRefreshing = false,
                    errorMessage = result.message
                )
            }
        }
    }

    fun selectDetailTab(index: Int) {
        detailState = detailState.copy(selectedTab = index)
    }

    fun exchangeCurrentGoods(
        onOpenOrderDetail: (String) -> Unit,
        onFallbackOrders: () -> Unit
    ) {
        // Requires loaded goods, and is blocked while an exchange runs or while the ad flow is
        // anywhere but IDLE.
        val goods = detailState.goods ?: return
        if (detailState.isExchanging || detailState.adFlowState != MarketplaceAdFlowState.IDLE) return

        viewModelScope.launch {
            detailState = detailState.copy(isExchanging = true)
            val result = MarketplaceRepository.exchangeGoods(goods.goods_id, "")
            if (!result.success || result.data == null) {
                detailState = detailState.copy(isExchanging = false)
                latestActionMessage = result.message
                return@launch
            }

            // The balance is first taken from the exchange response. It is then re-read from
            // UserSession when the triggered home reload succeeds, which comes after
            // refreshUserInfo. That reload raises no refresh toast and is skipped if a home load
            // is already running.
            latestExchangeResult = result.data
            latestHomeSuccessMessage = buildExchangeSuccessSummary(result.data)
            homeState = homeState.copy(starBalance = result.data.remaining_points)
            MarketplaceRepository.refreshUserInfo()
            loadHome(refresh = true, notifyRefreshSuccess = false)
            detailState = detailState.copy(isExchanging = false)

            // The order id is trimmed. A usable id opens that order's detail; a blank id reloads
            // the orders list and hands navigation to the fallback callback.
            val orderId = result.data.order_id.trim()
            if (orderId.isNotBlank()) {
                onOpenOrderDetail(orderId)
            } else {
                loadOrders(refresh = true, notifyRefreshSuccess = false)
                onFallbackOrders()
            }
        }
    }

    fun startAdExchange() {
        val goods = detailState.goods ?: return
        if (detailState.isExchanging) return
        // A new ad exchange may start from IDLE, or as a retry after FAILED or TIMEOUT, but never
        // mid-flow.
        if (detailState.adFlowState !in setOf(
                MarketplaceAdFlowState.IDLE,
                MarketplaceAdFlowState.FAILED,
                MarketplaceAdFlowState.TIMEOUT
            )
        ) return

        viewModelScope.launch {
            detailState = detailState.copy(
                adFlowState = MarketplaceAdFlowState.CREATING,
                adMessage = null
            )
            val result = MarketplaceRepository.exchangeAdGoods(goods.goods_id)
            if (!result.success || result.data == null) {
                detailState = detailState.copy(adFlowState = MarketplaceAdFlowState.FAILED)
                latestActionMessage = result.message
                return@launch
            }

            // The new adLaunchEventId timestamp tells the UI to load the ad. The stored
            // pendingAdGuanggaoId is what startAdRewardPolling later queries.
            detailState = detailState.copy(
                adFlowState = MarketplaceAdFlowState.LOADING_AD,
                pendingAdGuanggaoId = result.data.guanggaoid,
                adLaunchEventId = System.currentTimeMillis()
            )
        }
    }

    /**
     * A blank message gives the generic text alone; otherwise the message is appended after a
     * colon.
     */
    fun onAdLoadError(message: String) {
        detailState = detailState.copy(adFlowState = MarketplaceAdFlowState.FAILED)
        latestActionMessage = if (message.isBlank()) {
            "广告加载失败"
        } else {
            "广告加载失败: $message"
        }
    }

    /**
     * Same message rule as onAdLoadError, using the play-failure text.
     */
    fun onAdPlayError(message: String) {
        detailState = detailState.copy(adFlowState = MarketplaceAdFlowState.FAILED)
        latestActionMessage = if (message.isBlank()) {
            "广告播放失败"
        } else {
            "广告播放失败: $message"
        }
    }

    fun onAdPlayStart() {
        detailState = detailState.copy(adFlowState = MarketplaceAdFlowState.PLAYING)
    }

    fun startAdRewardPolling() {
        // Polling needs the id from startAdExchange and never runs twice at once or after success.
        val guanggaoId = detailState.pendingAdGuanggaoId ?: return
        if (detailState.adFlowState == MarketplaceAdFlowState.POLLING || detailState.adFlowState == MarketplaceAdFlowState.SUCCESS) return

        viewModelScope.launch {
            detailState = detailState.copy(adFlowState = MarketplaceAdFlowState.POLLING)
            var finalStatus: MarketplaceAdStatusData? = null
            // Up to 15 status queries, 2 seconds apart, stopping as soon as the reward is granted
            for (attempt in 0 until 15) {
                val result = MarketplaceRepository.getAdStatus(guanggaoId)
                if (result.success) {
                    val data = result.data
                    // Missing data counts as status 0. Rewarded means status 2 or higher, or
                    // reward_status exactly 1. Failed requests do not end the loop; they just use
                    // up an attempt.
                    val isRewarded = (data?.status ?: 0) >= 2 || (data?.reward_status ?: 0) == 1
                    if (isRewarded) {
                        finalStatus = data
                        MarketplaceRepository.refreshUserInfo()
                        break
                    }
                }
                // No wait follows the last attempt, so the loop waits at most 14 times, 28 seconds
                // plus request time.
                if (attempt < 14) {
                    delay(2000L)
                }
            }

            // On timeout the pending id is kept, so polling can be started again from TIMEOUT.
            if (finalStatus == null) {
                detailState = detailState.copy(adFlowState = MarketplaceAdFlowState.TIMEOUT)
                latestActionMessage = "查询奖励状态超时，请稍后到订单页查看"
                return@launch
            }

            loadHome(refresh = true, notifyRefreshSuccess = false)
            // The name comes from the status payload first, then from the loaded goods, then falls
            // back to a fixed word.
            val goodsName = finalStatus?.goods_info?.get("goods_name")?.asString
                ?: detailState.goods?.goods_name
                ?: "奖励"
            // This runs after refreshUserInfo in the loop, so the balance shown reflects the
            // reward when that refresh updated UserSession.
            homeState = homeState.copy(starBalance = UserSession.userInfo.points)
            detailState = detailState.copy(
                adFlowState = MarketplaceAdFlowState.IDLE,
                adMessage = buildAdSuccessSummary(finalStatus, goodsName),
                pendingAdGuanggaoId = null
            )
        }
    }

    /**
     * Any earlier ticker is cancelled first so only one counts down. A negative start is clamped
     * to 0.
     */
    private fun startDetailCountdown(goodsId: Long, initialSeconds: Int) {
        detailCountdownJob?.cancel()
        // An absolute deadline is used so each tick recomputes the remainder from the clock, and
        // delay overshoot does not add up over many ticks.
        val deadline = System.currentTimeMillis() + initialSeconds.coerceAtLeast(0) * 1000L
        detailCountdownJob = viewModelScope.launch {
            // Ticks once per second while the same goods is shown; shows at least 1 until the deadline passes
            while (detailState.goodsId == goodsId) {
                val remainingMillis = deadline - System.currentTimeMillis()
                // With 5,500 ms left the value is 5. With 500 ms left it is still 1 rather than 0,
                // so zero appears only once the deadline has really passed.
                val nextValue = when {
                    remainingMillis <= 0L -> 0
                    else -> maxOf(1, (remainingMillis / 1000L).toInt())
                }
                detailState = detailState.copy(countdownSeconds = nextValue)
                if (nextValue <= 0) break
                // Sleeps a full second, or only the remaining time when less than a second is
                // left. The minimum of 1 ms avoids a zero delay.
                delay(minOf(1000L, remainingMillis.coerceAtLeast(1L)))
            }
            // Reloading only when the same goods reached zero means that leaving for other goods
            // stops the ticker without a reload. The reload is a refresh, so it also raises a
            // refresh-success event.
            if (detailState.goodsId == goodsId && detailState.countdownSeconds == 0) {
                loadGoodsDetail(goodsId, refresh = true)
            }
        }
    }

    override fun onCleared() {
        // The coroutine is already cancelled with viewModelScope; cancelling it explicitly here
        // does no harm.
        detailCountdownJob?.cancel()
        super.onCleared()
    }

    /**
     * Builds the home success text from delivery_content when it is a JSON object with a known
     * type; every other case falls through to the goods name.
     */
    private fun buildExchangeSuccessSummary(data: MarketplaceExchangeGoodsData): String {
        val deliveryObject = when {
            data.delivery_content != null && data.delivery_content.isJsonObject -> data.delivery_content.asJsonObject
            else -> null
        }
        if (deliveryObject != null) {
            // For example, type points with value 50 gives 50 stars, and a missing value falls
            // back to total_price. Level needs a non-blank value. The time types prefer an
            // expiration date and otherwise need a positive value. A blank or unmatched type uses
            // the default text.
            when (deliveryObject.get("type")?.asString.orEmpty()) {
                "points" -> return "获得 ${deliveryObject.get("value")?.asInt ?: data.total_price} 星星"
                "level" -> deliveryObject.get("value")?.asString?.takeIf { it.isNotBlank() }?.let {
                    return "提升至 Lv.$it"
                }
                "vip_time", "member_time" -> {
                    deliveryObject.get("expiration_time")?.asString?.takeIf { it.isNotBlank() }?.let {
                        return "已发放，至 $it 到期"
                    }
                    if ((deliveryObject.get("value")?.asLong ?: 0L) > 0L) {
                        return "已发放会员时长"
                    }
                }
            }
        }
        return "${data.goods_name} 兑换成功"
    }

    private fun buildAdSuccessSummary(data: MarketplaceAdStatusData?, goodsName: String): String {
        // The reward object is checked in a fixed order: a positive points field, then a positive
        // value whose type is points, then a non-blank expiration_time, then a non-blank level.
        // The first match wins; if none match, the text uses goodsName.
        val rewardObj = data?.reward_data?.takeIf { it.isJsonObject }?.asJsonObject
        if (rewardObj != null) {
            rewardObj.get("points")?.asInt?.takeIf { it > 0 }?.let {
                return "获得 $it 星星"
            }
            rewardObj.get("value")?.asInt?.takeIf { it > 0 }?.let { value ->
                when (rewardObj.get("type")?.asString.orEmpty()) {
                    "points" -> return "获得 $value 星星"
                }
            }
            rewardObj.get("expiration_time")?.asString?.takeIf { it.isNotBlank() }?.let {
                return "已发放，至 $it 到期"
            }
            rewardObj.get("level")?.asString?.takeIf { it.isNotBlank() }?.let {
                return "提升至 Lv.$it"
            }
        }
        return "$goodsName 已到账"
    }

    /**
     * Mirrors ensureHomeLoaded for the orders list: first load only, as a refresh, with no success
     * event.
     */
    fun ensureOrdersLoaded() {
        if (!ordersInitialized && !ordersState.isLoading) {
            loadOrders(refresh = true)
        }
    }

    fun selectOrderTab(index: Int) {
        // Reselecting the current tab is ignored once orders have loaded.
        if (ordersState.selectedTabIndex == index && ordersInitialized) return
        // The running load is cancelled and the flags cleared because loadOrders refuses to start
        // while any loading flag is set; without this the new tab's load would be dropped.
        ordersLoadJob?.cancel()
        ordersState = ordersState.copy(
            selectedTabIndex = index,
            isLoading = false,
            isRefreshing = false,
            orders = emptyList(),
            errorMessage = null,
            page = 1,
            hasMore = true
        )
        loadOrders(refresh = true)
    }

    /**
     * Follows the same rules as loadHome: refresh keeps the list visible, success events by
     * default only after the first load, and any overlap with a load, page load or refresh returns
     * at once.
     */
    fun loadOrders(refresh: Boolean = false, notifyRefreshSuccess: Boolean = refresh && ordersInitialized) {
        if (ordersState.isLoading || ordersState.isLoadingMore || ordersState.isRefreshing) return
        ordersLoadJob = viewModelScope.launch {
            ordersState = ordersState.copy(
                isLoading = !refresh,
                isRefreshing = refresh,
                errorMessage = null
            )
            // An index outside orderTabs gives a null status, the same filter as the first tab.
            val status = orderTabs.getOrNull(ordersState.selectedTabIndex)?.status
            val result = MarketplaceRepository.getOrders(status, 1)
            if (result.success) {
                val data = result.data
                // hasMore compares the page with total_pages. For example, page 1 of 3 means more,
                // page 3 of 3 means none, and missing pagination counts as page 1 of 1.
                ordersState = ordersState.copy(
                    orders = data?.list ?: emptyList(),
                    isLoading = false,
                    isRefreshing = false,
                    errorMessage = null,
                    page = data?.pagination?.page ?: 1,
                    hasMore = (data?.pagination?.page ?: 1) < (data?.pagination?.total_pages ?: 1),
                    refreshSuccessEventId = if (notifyRefreshSuccess) {
                        System.currentTimeMillis()
                    } else {
                        ordersState.refreshSuccessEventId
                    }
                )
                ordersInitialized = true
            } else {
                ordersState = ordersState.copy(
                    isLoading = false,
                    isRefreshing = false,
                    errorMessage = result.message
                )
            }
        }
    }

    fun loadMoreOrders() {
        // Unlike loadOrders, this checks neither isLoading nor an empty list, only a running page
        // load and hasMore.
        if (ordersState.isLoadingMore || !ordersState.hasMore) return
        viewModelScope.launch {
            ordersState = ordersState.copy(isLoadingMore = true)
            val status = orderTabs.getOrNull(ordersState.selectedTabIndex)?.status
            val nextPage = ordersState.page + 1
            val result = MarketplaceRepository.getOrders(status, nextPage)
            if (result.success) {
                val data = result.data
                ordersState = ordersState.copy(
                    orders = (ordersState.orders + (data?.list ?: emptyList())).distinctBy { it.order_id },
                    isLoadingMore = false,
                    page = data?.pagination?.page ?: nextPage,
                    hasMore = (data?.pagination?.page ?: nextPage) < (data?.pagination?.total_pages ?: nextPage)
                )
            } else {
                ordersState = ordersState.copy(
                    isLoadingMore = false,
                    errorMessage = result.message
                )
            }
        }
    }

    fun loadOrderDetail(orderId: String) {
        // Skips the request only when the same order is already loaded and not loading. Any other
        // call refetches, including retries after an error.
        if (orderDetailState.orderId == orderId && orderDetailState.order != null && !orderDetailState.isLoading) return
        viewModelScope.launch {
            // The state is rebuilt rather than copied, so data or errors from a previous order
            // never appear under the new id.
            orderDetailState = MarketplaceOrderDetailUiState(
                orderId = orderId,
                isLoading = true,
                order = null,
                errorMessage = null
            )
            val result = MarketplaceRepository.getOrderDetail(orderId)
            if (result.success && result.data != null) {
                orderDetailState = orderDetailState.copy(
                    isLoading = false,
                    order = result.data,
                    errorMessage = null
                )
            } else {
                orderDetailState = orderDetailState.copy(
                    isLoading = false,
                    errorMessage = result.message
                )
            }
        }
    }
}
