/*
 * Holds the Compose-observable state for a marketplace home list, a goods detail screen and a
 * points log, and drives each one through coroutines in viewModelScope that call
 * MarketplaceRepository and write back whole new copies of the state objects. Home and points
 * loads fetch page 1, and the load-more methods append later pages. A detail load sets up a
 * per-second sale-start countdown, and its job is kept so that it can be cancelled. The exchange
 * and ad-reward flows update the detail state, then refresh user info and reload the home list.
 * One-shot messages and results sit in nullable fields until the UI clears them through the
 * consume methods.
 */
package com.example.hutaoappv1.ui.v2.marketplace

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.hutaoappv1.data.model.UserSession
import com.example.hutaoappv1.marketplace.MarketplaceAdStatusData
import com.example.hutaoappv1.marketplace.MarketplaceCategory
import com.example.hutaoappv1.marketplace.MarketplaceExchangeGoodsData
import com.example.hutaoappv1.marketplace.MarketplaceGoodsDetail
import com.example.hutaoappv1.marketplace.MarketplaceGoodsSummary
import com.example.hutaoappv1.marketplace.MarketplaceRepository
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Every state change replaces the whole state object through copy, so Compose observers get a new
 * value. All writes run on viewModelScope's main dispatcher, one after another.
 */
class MarketplaceV2ViewModel : ViewModel() {
    var homeState by mutableStateOf(MarketplaceV2HomeState())
        private set

    /**
     * Unlike the other state holders, this setter is internal, so other code in the module can
     * write the detail state directly.
     */
    var detailState by mutableStateOf(MarketplaceV2DetailState())
        internal set

    var pointsState by mutableStateOf(MarketplaceV2PointsState())
        private set

    /**
     * Holds the text for a failed request, an ad error or a polling timeout; it stays set until
     * consumeActionMessage clears it.
     */
    var latestActionMessage by mutableStateOf<String?>(null)
        private set

    /**
     * Set only when an exchange succeeds, and kept until consumeExchangeResult clears it.
     */
    var latestExchangeResult by mutableStateOf<MarketplaceExchangeGoodsData?>(null)
        private set

    /**
     * Holds the summary text from buildExchangeSuccessSummary, for the home screen to show once.
     */
    var latestHomeSuccessMessage by mutableStateOf<String?>(null)
        private set

    /**
     * Becomes true only after a successful goods load. The guards in ensureHomeLoaded and
     * selectCategory read it, and so does the default for notifyRefreshSuccess in loadHome.
     */
    private var homeInitialized = false
    private var pointsInitialized = false
    /**
     * Kept so that selectPointsFilter can cancel a points load that is still running before it
     * starts one for the new filter.
     */
    private var pointsLoadJob: Job? = null
    /**
     * Only one countdown loop runs at a time. setupDetailCountdown and onCleared cancel this job.
     */
    private var detailCountdownJob: Job? = null

    /**
     * Recomputed on every read. A tab with id 0 is placed ahead of the server categories, so
     * selecting it passes 0 as the category id to getGoods.
     */
    val categoryTabs: List<MarketplaceCategory>
        get() = listOf(MarketplaceCategory(id = 0, category_name = "全部")) + homeState.categories

    fun consumeActionMessage() {
        latestActionMessage = null
    }

    fun consumeHomeSuccessMessage() {
        latestHomeSuccessMessage = null
    }

    /**
     * Clears the reward text that startAdRewardPolling puts into adMessage when it succeeds.
     */
    fun consumeDetailAdMessage() {
        detailState = detailState.copy(
            adMessage = null,
        )
    }

    /**
     * Does nothing after the first successful load or while a load is running. The first load
     * passes refresh = true, so the UI sees isRefreshing rather than isLoading. Because
     * homeInitialized is still false, no refresh-success event is raised.
     */
    fun ensureHomeLoaded() {
        if (homeInitialized || homeState.isLoading) return
        loadHome(refresh = true)
    }

    /**
     * The default for notifyRefreshSuccess is computed at call time, so only a refresh after an
     * earlier success raises the event. A call made while a load or refresh is running returns
     * without doing anything.
     */
    fun loadHome(refresh: Boolean = false, notifyRefreshSuccess: Boolean = refresh && homeInitialized) {
        if (homeState.isLoading || homeState.isRefreshing) return
        viewModelScope.launch {
            // This time is taken before any request is sent and is passed to the deadline merge as
            // loadedAtMillis.
            val loadStartedAt = System.currentTimeMillis()
            // The cached session points are shown at once, before the profile request returns.
            homeState = homeState.copy(
                isLoading = !refresh,
                isRefreshing = refresh,
                errorMessage = null,
                starBalance = UserSession.userInfo.points,
            )

            // The three requests run at the same time inside this coroutine. All three are awaited
            // before homeState is written again.
            val profileDeferred = async { loadHomeProfileDeferred() }
            val categoriesDeferred = async { loadHomeCategoriesDeferred() }
            val goodsDeferred = async { loadHomeGoodsDeferred() }

            val profileResult = profileDeferred.await()
            val categoriesResult = categoriesDeferred.await()
            val goodsResult = goodsDeferred.await()

            // If the categories request fails, the result is an empty list, and that list replaces
            // the stored categories on both branches below.
            val categories = categoriesResult.takeIf { it.success }?.data?.categories.orEmpty()
            // A null or failed profile result falls back to the points already held in
            // UserSession.
            val userPoints = profileResult?.takeIf { it.success }?.data ?: UserSession.userInfo.points

            // Only a successful goods request marks the home as initialized; the profile and
            // categories results do not.
            if (goodsResult.success) {
                val data = goodsResult.data
                val goods = data?.list.orEmpty()
                val serverGoodsIds = goods.mapTo(linkedSetOf()) { it.goods_id }
                val now = System.currentTimeMillis()
                // Keep goods that were unlocked locally but are missing from the server response
                val localPendingGoods = homeState.goods
                    .filter { goodsItem ->
                        goodsItem.goods_id !in serverGoodsIds &&
                            MarketplaceV2SaleUnlocking.isLocallyUnlocked(
                                goodsItem,
                                homeState.saleStartDeadlines[goodsItem.goods_id],
                                now,
                            )
                    }
                // Server goods come first, and locally kept items are appended after them.
                val displayGoods = goods + localPendingGoods
                // hasMore example: page 2, limit 20, total 45 gives 40 < 45, so it is true; page 3
                // gives 60 < 45, so it is false. A missing total counts as 0, which makes hasMore
                // false.
                homeState = homeState.copy(
                    isLoading = false,
                    isRefreshing = false,
                    errorMessage = null,
                    categories = categories,
                    goods = displayGoods,
                    saleStartDeadlines = mergeSaleStartDeadlines(
                        current = homeState.saleStartDeadlines,
                        items = displayGoods,
                        replace = true,
                        loadedAtMillis = loadStartedAt,
                    ),
                    starBalance = userPoints,
                    page = data?.page ?: 1,
                    hasMore = (data?.page ?: 1) * (data?.limit ?: 20) < (data?.total ?: 0),
                    refreshSuccessEventId = if (notifyRefreshSuccess) System.currentTimeMillis() else homeState.refreshSuccessEventId,
                )
                homeInitialized = true
            } else {
                // On failure the previously shown goods and page are left in place.
                homeState = homeState.copy(
                    isLoading = false,
                    isRefreshing = false,
                    errorMessage = goodsResult.message,
                    categories = categories,
                    starBalance = userPoints,
                )
            }
        }
    }

    /**
     * Selecting the same category again is ignored only after the home has loaded once. Goods and
     * deadlines are cleared first, so items from the old category cannot be carried over as
     * locally pending goods. The refresh = false argument shows the full isLoading state.
     */
    fun selectCategory(categoryId: Int) {
        if (homeState.selectedCategoryId == categoryId && homeInitialized) return
        homeState = homeState.copy(
            selectedCategoryId = categoryId,
            page = 1,
            hasMore = true,
            errorMessage = null,
            goods = emptyList(),
            saleStartDeadlines = emptyMap(),
        )
        loadHome(refresh = false)
    }

    /**
     * An empty list means page 1 has not loaded yet, so there is nothing to continue from.
     */
    fun loadMoreGoods() {
        if (homeState.isLoadingMore || !homeState.hasMore || homeState.goods.isEmpty()) return
        viewModelScope.launch {
            homeState = homeState.copy(isLoadingMore = true)
            // Each page request asks for 20 items, the same page size that the hasMore fallback
            // assumes.
            val nextPage = homeState.page + 1
            val loadedAt = System.currentTimeMillis()
            val result = MarketplaceRepository.getGoods(homeState.selectedCategoryId, nextPage, 20)
            if (result.success) {
                val data = result.data
                val newItems = data?.list.orEmpty()
                // distinctBy keeps the first occurrence, so an item that a shifted page returns
                // again keeps its existing entry and position.
                val mergedGoods = (homeState.goods + newItems).distinctBy { it.goods_id }
                homeState = homeState.copy(
                    goods = mergedGoods,
                    saleStartDeadlines = mergeSaleStartDeadlines(
                        current = homeState.saleStartDeadlines,
                        items = newItems,
                        replace = false,
                        loadedAtMillis = loadedAt,
                    ),
                    isLoadingMore = false,
                    page = data?.page ?: nextPage,
                    hasMore = (data?.page ?: nextPage) * (data?.limit ?: 20) < (data?.total ?: 0),
                )
            } else {
                // The page number is left unchanged on failure, so the next call requests the same
                // page again.
                homeState = homeState.copy(
                    isLoadingMore = false,
                    errorMessage = result.message,
                )
            }
        }
    }

    /**
     * Reads the points from the session once refreshUserInfo returns. The reload that follows
     * raises no refresh-success event.
     */
    fun refreshAfterSuccessfulExchange() {
        viewModelScope.launch {
            MarketplaceRepository.refreshUserInfo()
            homeState = homeState.copy(starBalance = UserSession.userInfo.points)
            loadHome(refresh = true, notifyRefreshSuccess = false)
        }
    }

    /**
     * Without refresh, a reload of the goods that is already shown is skipped.
     */
    fun loadGoodsDetail(goodsId: Long, refresh: Boolean = false) {
        if (detailState.isLoading || detailState.isRefreshing) return
        if (!refresh && detailState.goodsId == goodsId && detailState.goods != null) return

        viewModelScope.launch {
            val loadStartedAt = System.currentTimeMillis()
            // A refresh keeps the old deadline and unlock flag so the checks below can still see
            // them. A normal load starts from a fresh state, which drops the countdown of any
            // previously shown goods.
            detailState = if (refresh) {
                detailState.copy(isRefreshing = true, errorMessage = null, goodsId = goodsId)
            } else {
                MarketplaceV2DetailState(
                    isLoading = true,
                    goodsId = goodsId,
                )
            }
            val result = MarketplaceRepository.getGoodsDetail(goodsId)
            val data = result.data
            if (result.success && data != null) {
                // Keep a locally unlocked sale start when reloading the same timed goods
                val shouldPreserveUnlocked = detailState.goodsId == goodsId &&
                    (data.goods.goods_type == 1 || data.goods.goods_type == 3) &&
                    (
                        detailState.hasLocallyUnlockedSaleStart ||
                        (detailState.saleStartDeadline?.let { System.currentTimeMillis() >= it } == true)
                        )
                // The tab goes back to 0 on every successful load, including a refresh.
                detailState = detailState.copy(
                    isLoading = false,
                    isRefreshing = false,
                    errorMessage = null,
                    goods = data.goods,
                    recentBuyers = data.recent_buyers,
                    selectedTab = 0,
                    hasLocallyUnlockedSaleStart = shouldPreserveUnlocked,
                    refreshSuccessEventId = if (refresh) System.currentTimeMillis() else detailState.refreshSuccessEventId,
                )
                // This runs after the write above, so setupDetailCountdown reads the
                // saleStartDeadline that the refresh carried over.
                setupDetailCountdown(data.goods, shouldPreserveUnlocked, loadStartedAt)
            } else {
                // On failure a refresh keeps the goods already shown, while a first load leaves
                // goods null.
                detailState = detailState.copy(
                    isLoading = false,
                    isRefreshing = false,
                    errorMessage = result.message,
                )
            }
        }
    }

    fun selectDetailTab(index: Int) {
        detailState = detailState.copy(selectedTab = index)
    }

    /**
     * Refused while an ad flow is in any state other than IDLE, so the points exchange and the ad
     * exchange cannot overlap.
     */
    fun exchangeCurrentGoods(onOpenOrderDetail: (String) -> Unit, onFallbackOrders: () -> Unit) {
        val goods = detailState.goods ?: return
        if (detailState.isExchanging || detailState.adFlowState != MarketplaceV2AdFlowState.IDLE) return
        viewModelScope.launch {
            detailState = detailState.copy(isExchanging = true)
            val result = MarketplaceRepository.exchangeGoods(goods.goods_id, "")
            val data = result.data
            if (result.success && data != null) {
                latestExchangeResult = data
                latestHomeSuccessMessage = buildExchangeSuccessSummary(data)
                // The balance returned by the exchange is shown at once, before the refresh
                // triggered below finishes.
                homeState = homeState.copy(starBalance = data.remaining_points)
                detailState = detailState.copy(isExchanging = false)
                // This launches its own coroutine, so the navigation callbacks below run without
                // waiting for the reload.
                refreshAfterSuccessfulExchange()
                // The order id is trimmed first, so an id made only of whitespace goes to the
                // fallback orders path.
                val orderId = data.order_id.trim()
                if (orderId.isNotBlank()) {
                    onOpenOrderDetail(orderId)
                } else {
                    onFallbackOrders()
                }
            } else {
                detailState = detailState.copy(isExchanging = false)
                latestActionMessage = result.message
            }
        }
    }

    fun consumeExchangeResult() {
        latestExchangeResult = null
    }

    /**
     * A start is allowed from IDLE, FAILED or TIMEOUT, so the user can retry after an error. It is
     * refused while an ad is being created, loaded, played or polled.
     */
    fun startAdExchange() {
        val goods = detailState.goods ?: return
        if (detailState.isExchanging || detailState.adFlowState !in setOf(
                MarketplaceV2AdFlowState.IDLE,
                MarketplaceV2AdFlowState.FAILED,
                MarketplaceV2AdFlowState.TIMEOUT,
            )
        ) return
        viewModelScope.launch {
            detailState = detailState.copy(
                adFlowState = MarketplaceV2AdFlowState.CREATING,
                adMessage = null,
            )
            val result = MarketplaceRepository.exchangeAdGoods(goods.goods_id)
            val data = result.data
            if (result.success && data != null) {
                // The timestamp in adLaunchEventId works as a one-shot trigger for the UI to load
                // the ad. The guanggaoid is stored for startAdRewardPolling.
                detailState = detailState.copy(
                    adFlowState = MarketplaceV2AdFlowState.LOADING_AD,
                    pendingAdGuanggaoId = data.guanggaoid,
                    adLaunchEventId = System.currentTimeMillis(),
                )
            } else {
                detailState = detailState.copy(
                    adFlowState = MarketplaceV2AdFlowState.FAILED,
                )
                latestActionMessage = result.message
            }
        }
    }

    /**
     * FAILED lets startAdExchange run again. pendingAdGuanggaoId is not cleared here.
     */
    fun onAdLoadError(message: String) {
        detailState = detailState.copy(
            adFlowState = MarketplaceV2AdFlowState.FAILED,
        )
        latestActionMessage = if (message.isBlank()) "广告加载失败" else "广告加载失败: $message"
    }

    fun onAdPlayError(message: String) {
        detailState = detailState.copy(
            adFlowState = MarketplaceV2AdFlowState.FAILED,
        )
        latestActionMessage = if (message.isBlank()) "广告播放失败" else "广告播放失败: $message"
    }

    fun onAdPlayStart() {
        detailState = detailState.copy(adFlowState = MarketplaceV2AdFlowState.PLAYING)
    }

    /**
     * Needs a pending guanggaoid, and a second call is ignored while polling is already running.
     */
    fun startAdRewardPolling(onSuccess: () -> Unit = {}) {
        val guanggaoId = detailState.pendingAdGuanggaoId ?: return
        if (detailState.adFlowState == MarketplaceV2AdFlowState.POLLING) return
        viewModelScope.launch {
            detailState = detailState.copy(adFlowState = MarketplaceV2AdFlowState.POLLING)
            var latestStatus: MarketplaceAdStatusData? = null
            var success = false
            // Poll up to 15 times, 2 seconds apart, until the reward is delivered
            for (attempt in 0 until 15) {
                val result = MarketplaceRepository.getAdStatus(guanggaoId)
                // A failed status request ends polling at once with FAILED, without using up the
                // remaining attempts.
                if (!result.success) {
                    detailState = detailState.copy(adFlowState = MarketplaceV2AdFlowState.FAILED)
                    latestActionMessage = result.message
                    return@launch
                }
                val data = result.data
                latestStatus = data
                // A null data object counts as status 0 and reward_status 0, so it is treated as
                // not yet delivered.
                val shouldDeliver = (data?.status ?: 0) >= 2 || (data?.reward_status ?: 0) == 1
                if (shouldDeliver) {
                    success = true
                    break
                }
                // No delay follows the last attempt, so waiting adds up to 14 × 2 s = 28 s, plus
                // the time the requests take.
                if (attempt < 14) delay(2_000)
            }

            // TIMEOUT lets startAdExchange start a new ad flow.
            if (!success) {
                detailState = detailState.copy(adFlowState = MarketplaceV2AdFlowState.TIMEOUT)
                latestActionMessage = "奖励状态查询超时，请稍后在星星小铺刷新查看"
                return@launch
            }

            MarketplaceRepository.refreshUserInfo()
            homeState = homeState.copy(starBalance = UserSession.userInfo.points)
            // The summary is built from the last status received, with the stored goods name, or a
            // fallback name when goods is null.
            val successMessage = buildAdSuccessSummary(latestStatus, detailState.goods?.goods_name ?: "奖励")
            detailState = detailState.copy(
                adFlowState = MarketplaceV2AdFlowState.IDLE,
                pendingAdGuanggaoId = null,
                adMessage = successMessage,
            )
            // onSuccess runs right after the refresh coroutine is launched, without waiting for it
            // to finish.
            refreshAfterSuccessfulExchange()
            onSuccess()
        }
    }

    /**
     * Marks a first load as a refresh, in the same way as ensureHomeLoaded.
     */
    fun ensurePointsLoaded() {
        if (pointsInitialized || pointsState.isLoading) return
        loadPoints(refresh = true)
    }

    /**
     * The cancelled job never resets its flags, so isLoading and isRefreshing are cleared here.
     * Without that, the guard in loadPoints would block the new load.
     */
    fun selectPointsFilter(changeType: Int) {
        if (pointsState.selectedChangeType == changeType && pointsInitialized) return
        pointsLoadJob?.cancel()
        pointsState = pointsState.copy(
            selectedChangeType = changeType,
            isLoading = false,
            isRefreshing = false,
            totalRecords = 0,
            page = 1,
            hasMore = true,
            errorMessage = null,
            logs = emptyList(),
        )
        loadPoints(refresh = true)
    }

    /**
     * Always loads page 1 with 20 rows for the selected change type, and stores the job so that it
     * can be cancelled.
     */
    fun loadPoints(refresh: Boolean = false) {
        if (pointsState.isLoading || pointsState.isRefreshing) return
        pointsLoadJob = viewModelScope.launch {
            pointsState = pointsState.copy(
                isLoading = !refresh,
                isRefreshing = refresh,
                errorMessage = null,
                points = UserSession.userInfo.points,
            )
            // The profile request runs alongside the log request and is awaited before the state
            // write, so it has finished before points are read from UserSession.
            val profileDeferred = async { loadPointsProfileDeferred() }

            val result = MarketplaceRepository.getPointsLog(1, 20, pointsState.selectedChangeType)
            profileDeferred.await()
            if (result.success) {
                val data = result.data
                pointsState = pointsState.copy(
                    isLoading = false,
                    isRefreshing = false,
                    errorMessage = null,
                    points = UserSession.userInfo.points,
                    totalRecords = data?.total ?: 0,
                    logs = data?.list.orEmpty(),
                    page = data?.page ?: 1,
                    hasMore = (data?.page ?: 1) < (data?.total_pages ?: 1),
                )
                pointsInitialized = true
            } else {
                pointsState = pointsState.copy(
                    isLoading = false,
                    isRefreshing = false,
                    errorMessage = result.message,
                    points = UserSession.userInfo.points,
                )
            }
        }
    }

    fun loadMorePoints() {
        if (pointsState.isLoadingMore || !pointsState.hasMore || pointsState.logs.isEmpty()) return
        viewModelScope.launch {
            pointsState = pointsState.copy(isLoadingMore = true)
            val nextPage = pointsState.page + 1
            val result = MarketplaceRepository.getPointsLog(nextPage, 20, pointsState.selectedChangeType)
            if (result.success) {
                val data = result.data
                pointsState = pointsState.copy(
                    isLoadingMore = false,
                    logs = pointsState.logs + data?.list.orEmpty(),
                    page = data?.page ?: nextPage,
                    hasMore = (data?.page ?: nextPage) < (data?.total_pages ?: nextPage),
                )
            } else {
                pointsState = pointsState.copy(isLoadingMore = false, errorMessage = result.message)
            }
        }
    }

    /**
     * Picks one of three outcomes: keep the sale start unlocked, clear it when the goods is not
     * waiting for a sale start, or compute a deadline and possibly start a per-second loop.
     */
    private fun setupDetailCountdown(goods: MarketplaceGoodsDetail, preserveUnlocked: Boolean, loadedAtMillis: Long) {
        // Any earlier countdown is cancelled first, so two loops never write countdownSeconds at
        // the same time.
        detailCountdownJob?.cancel()
        // The stored saleStartDeadline is left unchanged in this case.
        if (preserveUnlocked) {
            detailState = detailState.copy(
                countdownSeconds = 0,
                hasLocallyUnlockedSaleStart = true,
            )
            return
        }
        if (!MarketplaceV2SaleUnlocking.isWaitingForSaleStart(goods)) {
            detailState = detailState.copy(
                countdownSeconds = 0,
                saleStartDeadline = null,
                hasLocallyUnlockedSaleStart = false,
            )
            return
        }
        // The deadline is derived from the time the load started, not from the time the response
        // arrived.
        val serverDeadline = MarketplaceV2SaleUnlocking.saleStartDeadlineMillis(goods, loadedAtMillis)
        val carriedDeadline = detailState.saleStartDeadline
        // A relative deadline never moves later than the one already carried over
        val deadline = if (MarketplaceV2SaleUnlocking.absoluteSaleStartMillis(goods) == null && carriedDeadline != null && serverDeadline != null) {
            minOf(carriedDeadline, serverDeadline)
        } else {
            serverDeadline
        }
        val now = System.currentTimeMillis()
        val isAlreadyUnlocked = deadline != null && now >= deadline
        val initialSeconds = if (deadline == null) 0 else marketplaceV2DisplaySeconds(deadline)
        detailState = detailState.copy(
            countdownSeconds = if (isAlreadyUnlocked) 0 else initialSeconds,
            saleStartDeadline = deadline,
            hasLocallyUnlockedSaleStart = isAlreadyUnlocked,
        )
        // No loop is started when there is no deadline or when the time has already run out.
        if (deadline == null || isAlreadyUnlocked || initialSeconds <= 0) return
        detailCountdownJob = viewModelScope.launch {
            // Each tick recomputes the seconds from the fixed deadline instead of counting down,
            // so late wakeups do not add up to drift. The loop ends by marking the sale start as
            // unlocked.
            while (true) {
                val seconds = marketplaceV2DisplaySeconds(deadline)
                if (seconds <= 0) {
                    detailState = detailState.copy(
                        countdownSeconds = 0,
                        hasLocallyUnlockedSaleStart = true,
                    )
                    break
                }
                detailState = detailState.copy(countdownSeconds = seconds)
                delay(1_000L)
            }
        }
    }

    /**
     * Rounds down but shows at least 1 while any time remains: 2_500 ms gives 2, 400 ms gives 1,
     * and 0 ms, a negative value or null gives 0.
     */
    internal fun marketplaceV2DisplaySeconds(deadlineMillis: Long?): Int {
        if (deadlineMillis == null) return 0
        val remainingMillis = deadlineMillis - System.currentTimeMillis()
        if (remainingMillis <= 0L) return 0
        return maxOf(1, (remainingMillis / 1_000L).toInt())
    }

    /**
     * Even with replace = true, current is still read for carried deadlines; it decides only
     * whether entries for goods that are not in items survive.
     */
    private fun mergeSaleStartDeadlines(
        current: Map<Long, Long>,
        items: List<MarketplaceGoodsSummary>,
        replace: Boolean,
        loadedAtMillis: Long,
    ): Map<Long, Long> {
        val merged = if (replace) mutableMapOf() else current.toMutableMap()
        items.forEach { goodsItem ->
            val deadline = MarketplaceV2SaleUnlocking.saleStartDeadlineMillis(goodsItem, loadedAtMillis)
            val carriedDeadline = current[goodsItem.goods_id]
            // True only when the carried deadline has already passed at the moment of the merge.
            val shouldPreserveExpired = carriedDeadline != null && System.currentTimeMillis() >= carriedDeadline
            if (deadline == null) {
                // Example: a carried deadline of 5_000 at time 6_000, with a null new deadline and
                // goods_type 1, keeps 5_000 in the map. Any other goods type loses its entry.
                if (shouldPreserveExpired && (goodsItem.goods_type == 1 || goodsItem.goods_type == 3)) {
                    merged[goodsItem.goods_id] = carriedDeadline
                } else {
                    merged.remove(goodsItem.goods_id)
                }
            } else {
                val absoluteDeadline = MarketplaceV2SaleUnlocking.absoluteSaleStartMillis(goodsItem)
                merged[goodsItem.goods_id] = if (absoluteDeadline == null && carriedDeadline != null) {
                    minOf(carriedDeadline, deadline)
                } else {
                    deadline
                }
            }
        }
        return merged
    }

    /**
     * Picks the first that applies: a positive "points" value, then a positive "value" when "type"
     * is "points", then a non-blank "expiration_time", then the goods name. Content that is not a
     * JSON object skips straight to the name.
     */
    private fun buildExchangeSuccessSummary(data: MarketplaceExchangeGoodsData): String {
        val content = data.delivery_content
        val points = if (content?.isJsonObject == true) {
            val obj = content.asJsonObject
            obj.get("points")?.asInt?.takeIf { it > 0 }
                ?: obj.get("value")?.takeIf { (obj.get("type")?.asString).orEmpty() == "points" }?.asInt?.takeIf { it > 0 }
        } else {
            null
        }
        if (points != null) return "获得 ${points} 星星"
        val expiration = if (content?.isJsonObject == true) {
            content.asJsonObject.get("expiration_time")?.asString?.takeIf { it.isNotBlank() }
        } else {
            null
        }
        if (expiration != null) return "已发放，至 $expiration 到期"
        // A blank goods name is replaced with a generic label.
        val goodsName = data.goods_name.ifBlank { "商品" }
        return "$goodsName 兑换成功"
    }

    /**
     * Uses the same order as buildExchangeSuccessSummary, but reads reward_data. A null status
     * also falls back to the goods name that was passed in.
     */
    private fun buildAdSuccessSummary(data: MarketplaceAdStatusData?, goodsName: String): String {
        val content = data?.reward_data
        val points = if (content?.isJsonObject == true) {
            val obj = content.asJsonObject
            obj.get("points")?.asInt?.takeIf { it > 0 }
                ?: obj.get("value")?.takeIf { (obj.get("type")?.asString).orEmpty() == "points" }?.asInt?.takeIf { it > 0 }
        } else {
            null
        }
        if (points != null) return "获得 ${points} 星星"
        val expiration = if (content?.isJsonObject == true) {
            content.asJsonObject.get("expiration_time")?.asString?.takeIf { it.isNotBlank() }
        } else {
            null
        }
        if (expiration != null) return "已发放，至 $expiration 到期"
        return "$goodsName 已到账"
    }

    /**
     * Cancels the countdown job before the base class finishes clearing.
     */
    override fun onCleared() {
        detailCountdownJob?.cancel()
        super.onCleared()
    }

}
