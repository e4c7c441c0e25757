// The V2 pages; their shared lambdas stand in ComposableSingletonsMarketplaceV2Screens.kt.
package com.example.hutaoappv1.ui.v2.marketplace

import android.widget.Toast
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ScrollableTabRow
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.example.hutaoappv1.AppNavigator
import com.example.hutaoappv1.AppRoute
import com.example.hutaoappv1.ad.AdManager
import com.example.hutaoappv1.ui.screens.marketplace.MarketplaceOrderDetailRoute
import com.example.hutaoappv1.ui.screens.marketplace.MarketplaceOrdersRoute
import com.example.hutaoappv1.ui.screens.marketplace.findActivity
import kotlinx.coroutines.delay

/** The V2 marketplace home: balance, categories, goods grid with locally unlocked sale starts. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MarketplaceV2Screen(
    viewModel: MarketplaceV2ViewModel,
    onBack: () -> Unit,
    onOpenDetail: (Long) -> Unit,
    onOpenPointsLog: () -> Unit,
    onOpenOrders: () -> Unit
) {
    val colors = rememberMarketplaceV2Colors()
    val state = viewModel.homeState
    // Current wall-clock time, refreshed once a second by the loop below and passed to the goods
    // item content. It is held in state so that any reader recomposes on each tick.
    val nowMillis = remember { mutableLongStateOf(System.currentTimeMillis()) }
    // Keyed on Unit, so this runs once each time the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { viewModel.ensureHomeLoaded() }
    LaunchedEffect(Unit) {
        // The loop only ends when the effect is cancelled, which happens when the screen leaves
        // composition.
        while (true) {
            delay(1_000L)
            nowMillis.longValue = System.currentTimeMillis()
        }
    }
    // The message is shown as a short toast and then passed to consumeActionMessage.
    MessageToast(viewModel.latestActionMessage, viewModel::consumeActionMessage)
    // The success dialog stays up while the message is non-null. Both dismissing it and tapping OK
    // call consumeHomeSuccessMessage.
    viewModel.latestHomeSuccessMessage?.let { message ->
        AlertDialog(
            onDismissRequest = viewModel::consumeHomeSuccessMessage,
            confirmButton = { TextButton(onClick = viewModel::consumeHomeSuccessMessage) { Text("好的") } },
            title = { Text("兑换成功") },
            text = { Text(message) }
        )
    }
    Column(Modifier.fillMaxSize().background(Brush.verticalGradient(listOf(colors.backgroundTop, colors.backgroundMiddle, colors.backgroundBottom)))) {
        TopAppBar(
            title = { Text("星星小铺", color = colors.primaryText) },
            navigationIcon = { BackButton(onBack) },
            actions = {
                TextButton(onClick = onOpenPointsLog) { Text("星星明细", color = colors.gold) }
                TextButton(onClick = onOpenOrders) { Text("订单", color = colors.gold) }
            },
            colors = TopAppBarDefaults.topAppBarColors(containerColor = colors.backgroundTop)
        )
        Text("我的星星 ${state.starBalance}", Modifier.padding(horizontal = 16.dp, vertical = 8.dp), color = colors.primaryText, fontWeight = FontWeight.Bold, fontSize = 18.sp)
        val tabs = viewModel.categoryTabs
        // indexOfFirst gives -1 when no tab matches the selected id, for example when the tab list
        // is empty. coerceAtLeast(0) turns that into 0 so the tab row always gets a non-negative
        // index.
        val selected = tabs.indexOfFirst { it.id == state.selectedCategoryId }.coerceAtLeast(0)
        ScrollableTabRow(selectedTabIndex = selected, edgePadding = 8.dp, containerColor = colors.backgroundMiddle) {
            tabs.forEachIndexed { index, category ->
                Tab(selected = index == selected, onClick = { CategoryReference(viewModel)(category.id) }, text = { Text(category.category_name) })
            }
        }
        Box(Modifier.fillMaxSize()) {
            LazyVerticalGrid(columns = GridCells.Fixed(2), modifier = Modifier.fillMaxSize().padding(8.dp)) {
                // Branch order matters. The loading card and the error state appear only while the
                // list is empty, so goods already on screen stay visible during a reload or after
                // a failed one.
                when {
                    state.isLoading && state.goods.isEmpty() ->
                        item(span = { GridItemSpan(maxLineSpan) }, content = `ComposableSingletons$MarketplaceV2ScreensKt`.marketplaceLoadingCard)
                    state.goods.isEmpty() && state.errorMessage != null ->
                        item(span = { GridItemSpan(maxLineSpan) }) { MarketplaceV2EmptyState("加载失败", state.errorMessage) }
                    state.goods.isEmpty() ->
                        item(span = { GridItemSpan(maxLineSpan) }, content = `ComposableSingletons$MarketplaceV2ScreensKt`.noGoodsEmptyState)
                    else -> {
                        // The item content is built once for the whole list, with the shared
                        // clock, and then called per index inside each grid item's scope.
                        val itemContent = GoodsItemContent(state.goods, state, viewModel, onOpenDetail, nowMillis)
                        // goods_id serves as the stable key, so the ids in state.goods must be
                        // unique for the grid to accept them.
                        itemsIndexed(state.goods, key = { _, goods -> goods.goods_id }) { index, _ -> itemContent(this, index) }
                        // The spinner takes a full row below the goods while the next page loads.
                        if (state.isLoadingMore) {
                            item(span = { GridItemSpan(maxLineSpan) }, content = `ComposableSingletons$MarketplaceV2ScreensKt`.loadingMoreSpinner)
                        }
                    }
                }
            }
            // The badge is drawn over the top centre of the grid. It appears once for each new
            // refreshSuccessEventId.
            RefreshBadge(state.refreshSuccessEventId, Modifier.align(Alignment.TopCenter))
        }
    }
}

/** One V2 goods: price, stock, sale countdown, description and the exchange or ad action. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MarketplaceV2DetailScreen(
    viewModel: MarketplaceV2ViewModel,
    goodsId: Long,
    onBack: () -> Unit,
    onOpenOrderDetail: (String) -> Unit,
    onOpenOrders: () -> Unit
) {
    val colors = rememberMarketplaceV2Colors()
    val state = viewModel.detailState
    // The context may not lead to an activity. In that case the ad effect below returns without
    // doing anything.
    val activity = LocalContext.current.findActivity()
    var confirmExchange by remember { mutableStateOf(false) }
    // Keyed on goodsId, so opening a different goods on a reused screen loads that goods again.
    LaunchedEffect(goodsId) { viewModel.loadGoodsDetail(goodsId) }
    // The object returned by AdCallbacksDisposer() is the dispose result, and it runs when the
    // screen leaves composition.
    DisposableEffect(Unit) { AdCallbacksDisposer() }
    // A new launch id means the server created the ad task: load the ad, show it once loaded, and
    // poll the reward after an ad that paid out is closed.
    LaunchedEffect(state.adLaunchEventId) {
        val guanggaoId = state.pendingAdGuanggaoId
        // 0 is taken as "no launch yet", so nothing starts on the first composition. A launch also
        // needs a pending ad id and an activity.
        if (state.adLaunchEventId == 0L || guanggaoId == null || activity == null) return@LaunchedEffect
        // The flag is local to one launch, so a reward from an earlier launch can never trigger
        // polling for this one.
        var rewarded = false
        // These callbacks are fields on AdManager, and each launch overwrites the ones set by the
        // previous launch.
        AdManager.onAdLoaded = { AdManager.showIfReady(activity) }
        AdManager.onAdLoadError = AdLoadErrorReference(viewModel)
        AdManager.onAdPlayStart = AdPlayStartReference(viewModel)
        AdManager.onAdPlayError = AdPlayErrorReference(viewModel)
        AdManager.onAdRewarded = { rewarded = true }
        // Closing an ad without a reward leaves polling off here.
        AdManager.onAdClosed = { if (rewarded) viewModel.startAdRewardPolling() }
        AdManager.loadAndShow(activity, guanggaoId)
    }
    MessageToast(viewModel.latestActionMessage, viewModel::consumeActionMessage)
    MessageToast(state.adMessage, viewModel::consumeDetailAdMessage)
    val goods = state.goods
    // The confirm dialog is used only for the non-ad path: the button below sends goods_type 3
    // straight to startAdExchange.
    if (confirmExchange && goods != null) {
        AlertDialog(
            onDismissRequest = { confirmExchange = false },
            confirmButton = {
                TextButton(onClick = {
                    confirmExchange = false
                    viewModel.exchangeCurrentGoods(onOpenOrderDetail, onOpenOrders)
                }) { Text("确认") }
            },
            dismissButton = { TextButton(onClick = { confirmExchange = false }) { Text("取消") } },
            title = { Text("确认兑换") },
            text = { Text("使用 ${goods.priceText()} 兑换 ${goods.goods_name}？") }
        )
    }
    Column(Modifier.fillMaxSize().background(colors.backgroundMiddle)) {
        TopAppBar(title = { Text("商品详情", color = colors.primaryText) }, navigationIcon = { BackButton(onBack) },
            colors = TopAppBarDefaults.topAppBarColors(containerColor = colors.backgroundTop))
        // A missing goods with an error shows the failure state. A missing goods without one shows
        // the loading card. Only a loaded goods renders its details.
        when {
            goods == null && state.errorMessage != null -> MarketplaceV2EmptyState("加载失败", state.errorMessage)
            goods == null -> MarketplaceV2LoadingCard("商品加载中...")
            else -> {
                // weight(1f) makes the scrolling details take the remaining height, which keeps
                // the action button fixed at the bottom.
                Column(Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(16.dp)) {
                    Text(goods.goods_name, color = colors.primaryText, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                    if (goods.goods_subtitle.isNotBlank()) Text(goods.goods_subtitle, color = colors.secondaryText)
                    Spacer(Modifier.height(8.dp))
                    Text(goods.priceText(), color = colors.priceText, fontWeight = FontWeight.Medium)
                    Text(MarketplaceV2SaleUnlocking.stockText(goods, state.hasLocallyUnlockedSaleStart), color = colors.secondaryText, fontSize = 13.sp)
                    // The countdown line is shown only while seconds remain.
                    if (state.countdownSeconds > 0) {
                        Text("距开售 ${formatMarketplaceV2Countdown(state.countdownSeconds)}", color = colors.coral, fontSize = 13.sp)
                    }
                    Row(Modifier.padding(vertical = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Index 0 is the description and index 1 is recent buyers. Each index is
                        // passed to the function from DetailTabReference(viewModel).
                        listOf("商品介绍", "最近兑换").forEachIndexed { index, title ->
                            Text(
                                title,
                                Modifier.clickable { DetailTabReference(viewModel)(index) }.padding(8.dp),
                                color = if (state.selectedTab == index) colors.gold else colors.secondaryText,
                                fontWeight = if (state.selectedTab == index) FontWeight.Bold else FontWeight.Normal
                            )
                        }
                    }
                    if (state.selectedTab == 0) {
                        // Removes every tag-like run between angle brackets, so "<p>限量</p>"
                        // becomes "限量". If nothing but whitespace is left, delivery_config_summary
                        // is shown instead.
                        Text(goods.goods_desc.replace(Regex("<[^>]*>"), "").ifBlank { goods.delivery_config_summary }, color = colors.primaryText)
                    } else {
                        state.recentBuyers.forEach { Text("${it.nickname} ${it.buy_time}", color = colors.secondaryText, fontSize = 13.sp) }
                    }
                }
                val unlocked = state.hasLocallyUnlockedSaleStart
                // Any ad flow state except IDLE, FAILED and TIMEOUT counts as in progress and
                // blocks another tap. After a failure or a timeout the user can try again.
                val adBusy = state.adFlowState !in setOf(MarketplaceV2AdFlowState.IDLE, MarketplaceV2AdFlowState.FAILED, MarketplaceV2AdFlowState.TIMEOUT)
                Button(
                    onClick = { if (goods.goods_type == 3) viewModel.startAdExchange() else confirmExchange = true },
                    enabled = MarketplaceV2SaleUnlocking.isActionEnabled(goods, unlocked) && !state.isExchanging && !adBusy,
                    modifier = Modifier.fillMaxWidth().padding(16.dp)
                ) {
                    // Ad goods show their flow state's title once a flow has started, including
                    // FAILED and TIMEOUT. Every other case uses the sale-unlocking title.
                    Text(
                        if (goods.goods_type == 3 && state.adFlowState != MarketplaceV2AdFlowState.IDLE) state.adFlowState.title
                        else MarketplaceV2SaleUnlocking.actionTitle(goods, unlocked)
                    )
                }
            }
        }
    }
}

/** The points log with its income/expense filter. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PointsLogV2Screen(viewModel: MarketplaceV2ViewModel, onBack: () -> Unit) {
    val colors = rememberMarketplaceV2Colors()
    val state = viewModel.pointsState
    // Keyed on Unit, so this runs once each time the screen enters composition.
    LaunchedEffect(Unit) { viewModel.ensurePointsLoaded() }
    Column(Modifier.fillMaxSize().background(colors.backgroundMiddle)) {
        TopAppBar(title = { Text("星星明细", color = colors.primaryText) }, navigationIcon = { BackButton(onBack) },
            colors = TopAppBarDefaults.topAppBarColors(containerColor = colors.backgroundTop))
        Text("当前星星 ${state.points} · 共 ${state.totalRecords} 条", Modifier.padding(16.dp), color = colors.primaryText, fontWeight = FontWeight.Bold)
        // The numbers are the change types sent to selectPointsFilter: 0 for all, 1 for income, 2
        // for expense. The selected one is shown in gold.
        val filters = listOf(0 to "全部", 1 to "收入", 2 to "支出")
        Row(Modifier.padding(horizontal = 8.dp)) {
            filters.forEach { (type, label) ->
                TextButton(onClick = { viewModel.selectPointsFilter(type) }) {
                    Text(label, color = if (state.selectedChangeType == type) colors.gold else colors.secondaryText)
                }
            }
        }
        LazyColumn(Modifier.fillMaxSize().padding(horizontal = 16.dp)) {
            // The loading section appears only while no logs exist yet. An empty result shows the
            // error message when there is one, and a neutral hint otherwise.
            if (state.isLoading && state.logs.isEmpty()) {
                item(content = `ComposableSingletons$MarketplaceV2ScreensKt`.pointsLogLoadingSection)
            } else if (state.logs.isEmpty()) {
                item { MarketplaceV2EmptyState("暂无记录", state.errorMessage ?: "星星的收入和支出会显示在这里") }
            }
            items(state.logs.size) { index ->
                val log = state.logs[index]
                // Paging trigger: when the last row is composed, more pages exist and none is
                // loading, the next page is requested. The effect is keyed on the list size, so it
                // fires once per length, and after an append the new last row can trigger it
                // again.
                if (index == state.logs.lastIndex && state.hasMore && !state.isLoadingMore) {
                    LaunchedEffect(state.logs.size) { viewModel.loadMorePoints() }
                }
                Row(Modifier.fillMaxWidth().padding(vertical = 10.dp), horizontalArrangement = Arrangement.SpaceBetween) {
                    Column(Modifier.weight(1f)) {
                        Text(log.title, color = colors.primaryText)
                        Text(log.createtime, color = colors.tertiaryText, fontSize = 12.sp)
                    }
                    // Only positive deltas get a "+" and gold text. For example, 5 shows "+5",
                    // while -3 shows "-3" and 0 shows "0", both in the secondary colour.
                    Text(if (log.points_delta > 0) "+${log.points_delta}" else log.points_delta.toString(),
                        color = if (log.points_delta > 0) colors.gold else colors.secondaryText, fontWeight = FontWeight.Bold)
                }
            }
        }
    }
}

@Composable
private fun BackButton(onBack: () -> Unit) {
    IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回") }
}

@Composable
private fun MessageToast(message: String?, consume: () -> Unit) {
    val context = LocalContext.current
    // Keyed on the message, so the toast fires only when the value changes. consume runs right
    // after the toast is shown.
    LaunchedEffect(message) {
        if (message != null) {
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
            consume()
        }
    }
}

@Composable
private fun RefreshBadge(eventId: Long, modifier: Modifier) {
    var visible by remember { mutableStateOf(false) }
    // The effect restarts on each new event id. That cancels any pending delay, so the badge stays
    // up for 2 s after the latest success. An id of 0 shows nothing.
    LaunchedEffect(eventId) {
        if (eventId == 0L) return@LaunchedEffect
        visible = true
        delay(2000L)
        visible = false
    }
    AnimatedVisibility(visible, modifier.padding(top = 12.dp), content = `ComposableSingletons$MarketplaceV2ComponentsKt`.refreshSucceededBadge)
}

/** The V2 marketplace home; its goods and points-log routes share the activity-scoped view model. */
@Composable
fun MarketplaceV2RouteContent(nav: AppNavigator) {
    // viewModel() without a key resolves the same instance from the surrounding owner, which is
    // how the detail and points routes share this screen's state.
    MarketplaceV2Screen(
        viewModel = viewModel(),
        onBack = nav::pop,
        onOpenDetail = { nav.push(MarketplaceV2GoodsRoute(it)) },
        onOpenPointsLog = { nav.push(PointsLogV2Route) },
        onOpenOrders = { nav.push(MarketplaceOrdersRoute) }
    )
}

/**
 * As a data class, two routes with the same goodsId compare equal.
 */
data class MarketplaceV2GoodsRoute(val goodsId: Long) : AppRoute {
    @Composable
    override fun Content(nav: AppNavigator) = MarketplaceV2DetailScreen(
        viewModel = viewModel(),
        goodsId = goodsId,
        onBack = nav::pop,
        onOpenOrderDetail = { nav.push(MarketplaceOrderDetailRoute(it)) },
        onOpenOrders = { nav.push(MarketplaceOrdersRoute) }
    )
}

/**
 * Carries no arguments, so a single data object serves every push of the points log.
 */
data object PointsLogV2Route : AppRoute {
    @Composable
    override fun Content(nav: AppNavigator) = PointsLogV2Screen(viewModel(), nav::pop)
}
