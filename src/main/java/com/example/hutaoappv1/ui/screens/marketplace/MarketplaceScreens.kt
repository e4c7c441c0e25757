/*
 * Draws the classic points marketplace: a home grid, goods detail, an order list and order detail.
 * Each screen reads a state object from MarketplaceViewModel and sends its actions back to it.
 * Loads run in a LaunchedEffect keyed on the screen's id, or on Unit for the home and order list.
 * One-shot messages are shown as a toast or dialog and then consumed, so they appear only once.
 * Goods paid for by a rewarded ad start AdManager when the view model bumps a launch event id. The
 * route types at the end connect each screen to AppNavigator.
 */
package com.example.hutaoappv1.ui.screens.marketplace

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.widget.Toast
import androidx.compose.animation.AnimatedVisibility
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
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ScrollableTabRow
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.example.hutaoappv1.AppNavigator
import com.example.hutaoappv1.AppRoute
import com.example.hutaoappv1.ad.AdManager
import com.example.hutaoappv1.marketplace.MarketplaceGoodsSummary
import com.example.hutaoappv1.marketplace.MarketplaceOrderSummary
import com.example.hutaoappv1.ui.theme.textSecondary
import kotlinx.coroutines.delay

/** The classic points marketplace: balance, categories and the goods grid. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MarketplaceScreen(
    viewModel: MarketplaceViewModel,
    onBack: () -> Unit,
    onOpenDetail: (Long) -> Unit,
    onOpenOrders: () -> Unit
) {
    val state = viewModel.homeState
    // Keyed on Unit, so it runs each time the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { viewModel.ensureHomeLoaded() }
    ActionMessageToast(viewModel)
    // The dialog stays up until the message is consumed; dismissing and confirming use the same
    // consume action.
    viewModel.latestHomeSuccessMessage?.let { message ->
        AlertDialog(
            onDismissRequest = ConsumeHomeSuccessMessageAction(viewModel),
            confirmButton = {
                TextButton(onClick = ConsumeHomeSuccessMessageAction(viewModel), content = ComposableSingletonsMarketplaceScreens.confirmButtonLabel)
            },
            title = { Text("兑换成功") },
            text = { Text(message) }
        )
    }
    Column(Modifier.fillMaxSize()) {
        TopAppBar(
            title = { Text("积分商城") },
            navigationIcon = { BackIcon(onBack) },
            actions = { TextButton(onClick = onOpenOrders) { Text("我的订单") } }
        )
        Text(
            "我的星星 ${state.starBalance}",
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
            fontWeight = FontWeight.Bold
        )
        if (state.categories.isNotEmpty()) {
            // Tab 0 is 全部, so category tabs are offset by one. With categories [5, 8] and id 8
            // selected the index is 2; an id not in the list gives -1 + 1 = 0, which selects 全部.
            val selectedIndex = state.categories.indexOfFirst { it.id == state.selectedCategoryId } + 1
            ScrollableTabRow(selectedTabIndex = selectedIndex, edgePadding = 8.dp) {
                // The 全部 tab passes 0 as the category id.
                Tab(selected = selectedIndex == 0, onClick = { viewModel.selectCategory(0) }, text = { Text("全部") })
                state.categories.forEachIndexed { index, category ->
                    Tab(
                        selected = selectedIndex == index + 1,
                        onClick = { viewModel.selectCategory(category.id) },
                        text = { Text(category.category_name) }
                    )
                }
            }
        }
        Box(Modifier.fillMaxSize()) {
            // Goods already loaded stay visible during a reload or after an error. The spinner and
            // error text show only while the list is empty.
            when {
                state.isLoading && state.goods.isEmpty() -> CircularProgressIndicator(Modifier.align(Alignment.Center))
                state.errorMessage != null && state.goods.isEmpty() -> Text(
                    state.errorMessage,
                    modifier = Modifier.align(Alignment.Center).clickable { viewModel.loadHome(refresh = true) },
                    color = textSecondary
                )
                state.goods.isEmpty() -> Text("暂无商品", Modifier.align(Alignment.Center), color = textSecondary)
                else -> {
                    val itemContent = HomeGoodsItemContent(state.goods, state, viewModel, onOpenDetail)
                    LazyVerticalGrid(columns = GridCells.Fixed(2), modifier = Modifier.fillMaxSize().padding(8.dp)) {
                        // Items are keyed by goods_id so they keep their state when the list
                        // changes. Duplicate ids are rejected by the lazy grid at runtime.
                        itemsIndexed(state.goods, key = { _, goods -> goods.goods_id }) { index, _ ->
                            itemContent(this, index)
                        }
                    }
                }
            }
            // Sits over the grid in the same Box and only reacts to new refresh event ids.
            RefreshSuccessBadge(state.refreshSuccessEventId, Modifier.align(Alignment.TopCenter))
        }
    }
}

/** One goods card of the grid. */
@Composable
fun MarketplaceGoodsCard(goods: MarketplaceGoodsSummary, starBalance: Int, onClick: () -> Unit) {
    Card(Modifier.padding(6.dp).fillMaxWidth().clickable(onClick = onClick)) {
        Column(Modifier.padding(12.dp)) {
            Text(goods.goods_name, fontWeight = FontWeight.Bold, maxLines = 2)
            if (goods.goods_subtitle.isNotBlank()) Text(goods.goods_subtitle, fontSize = 12.sp, color = textSecondary, maxLines = 1)
            Spacer(Modifier.height(6.dp))
            Text(goods.price_display.ifBlank { "${goods.price} 星星" }, fontWeight = FontWeight.Medium)
            // The first match wins: sold out, then the time rule's text when buying is closed,
            // then 星星不足 for type 1 goods priced above the balance, else the server's stock text. A
            // type 1 item at 500 with a balance of 300 shows 星星不足.
            val stockText = when {
                goods.stock_status == "soldout" -> "已售罄"
                !goods.time_rule.can_buy -> goods.time_rule.status_text
                goods.goods_type == 1 && goods.price > starBalance -> "星星不足"
                else -> goods.stock_text
            }
            if (stockText.isNotBlank()) Text(stockText, fontSize = 12.sp, color = textSecondary)
        }
    }
}

/** One goods: price, stock, sale countdown, description, and the exchange or ad action. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MarketplaceGoodsDetailScreen(
    viewModel: MarketplaceViewModel,
    goodsId: Long,
    onBack: () -> Unit,
    onOpenOrderDetail: (String) -> Unit,
    onOpenOrders: () -> Unit
) {
    val state = viewModel.detailState
    val activity = LocalContext.current.findActivity()
    var confirmExchange by remember { mutableStateOf(false) }
    // Reloads whenever goodsId changes.
    LaunchedEffect(goodsId) { viewModel.loadGoodsDetail(goodsId) }
    DisposableEffect(Unit) { MarketplaceDetailDisposer() }
    // A new launch id means the server created the ad task: load and show the rewarded ad, and poll
    // the reward once an ad that paid out is closed.
    LaunchedEffect(state.adLaunchEventId) {
        val guanggaoId = state.pendingAdGuanggaoId
        // 0 means no launch has been requested. A missing task id or activity also returns, and no
        // ad starts.
        if (state.adLaunchEventId == 0L || guanggaoId == null || activity == null) return@LaunchedEffect
        // Captured by the callbacks below. Each new launch id creates a fresh variable, so a
        // reward from an earlier ad never carries over.
        var rewarded = false
        // All callbacks are assigned before loadAndShow, so none can fire while it is still unset.
        AdManager.onAdLoaded = { AdManager.showIfReady(activity) }
        AdManager.onAdLoadError = { viewModel.onAdLoadError(it) }
        AdManager.onAdPlayStart = { viewModel.onAdPlayStart() }
        AdManager.onAdPlayError = { viewModel.onAdPlayError(it) }
        AdManager.onAdRewarded = { rewarded = true }
        AdManager.onAdClosed = { if (rewarded) viewModel.startAdRewardPolling() }
        AdManager.loadAndShow(activity, guanggaoId)
    }
    ActionMessageToast(viewModel)
    val context = LocalContext.current
    // Keyed on the message, so the same text toasts again only after it was consumed back to null
    // in between.
    LaunchedEffect(state.adMessage) {
        state.adMessage?.let {
            Toast.makeText(context, it, Toast.LENGTH_SHORT).show()
            viewModel.consumeDetailAdMessage()
        }
    }
    if (confirmExchange) {
        AlertDialog(
            onDismissRequest = { confirmExchange = false },
            confirmButton = {
                TextButton(onClick = {
                    confirmExchange = false
                    viewModel.exchangeCurrentGoods(onOpenOrderDetail, onOpenOrders)
                }, content = ComposableSingletonsMarketplaceScreens.confirmButtonLabel)
            },
            dismissButton = {
                TextButton(onClick = { confirmExchange = false }, content = ComposableSingletonsMarketplaceScreens.cancelButtonLabel)
            },
            title = { Text("确认兑换") },
            text = { Text("使用 ${state.goods?.price ?: 0} 星星兑换 ${state.goods?.goods_name.orEmpty()}？") }
        )
    }
    Column(Modifier.fillMaxSize()) {
        TopAppBar(title = { Text("商品详情") }, navigationIcon = { BackIcon(onBack) })
        val goods = state.goods
        when {
            // The error shows only while no goods are loaded; otherwise the spinner shows until
            // they arrive.
            goods == null && state.errorMessage != null -> Text(state.errorMessage, Modifier.padding(16.dp), color = textSecondary)
            goods == null -> Box(Modifier.fillMaxSize()) { CircularProgressIndicator(Modifier.align(Alignment.Center)) }
            else -> Column(Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(16.dp)) {
                Text(goods.goods_name, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                if (goods.goods_subtitle.isNotBlank()) Text(goods.goods_subtitle, color = textSecondary)
                Spacer(Modifier.height(8.dp))
                Text(goods.price_display.ifBlank { "${goods.price} 星星" }, fontWeight = FontWeight.Medium)
                // Falls back to the numeric remaining stock when the server gives no stock text.
                Text("库存 ${goods.stock_text.ifBlank { goods.remain_stock.toString() }} · 已兑换 ${goods.sale_count}", color = textSecondary, fontSize = 13.sp)
                // Hidden when null or 0; formatCountdown renders the seconds as HH:MM:SS.
                state.countdownSeconds?.takeIf { it > 0 }?.let {
                    Text("距开售 ${formatCountdown(it)}", color = textSecondary, fontSize = 13.sp)
                }
                if (!goods.time_rule.can_buy && goods.time_rule.status_text.isNotBlank()) {
                    Text(goods.time_rule.status_text, color = textSecondary, fontSize = 13.sp)
                }
                val tabs = listOf("商品介绍", "最近兑换")
                Row(Modifier.padding(vertical = 8.dp)) {
                    tabs.forEachIndexed { index, title ->
                        TextButton(onClick = { MarketplaceDetailTabSelector(viewModel)(index) }) {
                            Text(title, fontWeight = if (state.selectedTab == index) FontWeight.Bold else FontWeight.Normal)
                        }
                    }
                }
                if (state.selectedTab == 0) {
                    // Tags are removed with a simple pattern, so <p>好</p> becomes 好, while
                    // entities stay as they are. When nothing is left, delivery_config_summary is
                    // shown instead.
                    Text(goods.goods_desc.replace(Regex("<[^>]*>"), "").ifBlank { goods.delivery_config_summary })
                } else {
                    state.recentBuyers.forEach { Text("${it.nickname} ${it.buy_time}", fontSize = 13.sp) }
                }
            }
        }
        if (goods != null) {
            // Only types 1 and 3 can be acted on; type 2 stays disabled and its label says so.
            val enabled = goods.time_rule.can_buy && goods.stock_status != "soldout" &&
                !state.isExchanging && (goods.goods_type == 1 || goods.goods_type == 3)
            // Type 3 starts the ad flow directly, without the confirm dialog, while other types
            // confirm first. For type 3 the button also requires the ad flow to be IDLE, FAILED or
            // TIMEOUT, so a running flow cannot be restarted.
            Button(
                onClick = { if (goods.goods_type == 3) viewModel.startAdExchange() else confirmExchange = true },
                enabled = enabled && (goods.goods_type != 3 || state.adFlowState in setOf(
                    MarketplaceAdFlowState.IDLE, MarketplaceAdFlowState.FAILED, MarketplaceAdFlowState.TIMEOUT
                )),
                modifier = Modifier.fillMaxWidth().padding(16.dp)
            ) {
                // Type 2 is checked before sold out. During a type 3 ad flow the label follows the
                // flow state.
                Text(
                    when {
                        goods.goods_type == 2 -> "暂不支持兑换"
                        goods.stock_status == "soldout" -> "已售罄"
                        goods.goods_type == 3 && state.adFlowState != MarketplaceAdFlowState.IDLE -> adFlowLabel(state.adFlowState)
                        goods.goods_type == 3 -> "观看广告领取"
                        else -> "立即兑换"
                    }
                )
            }
        }
    }
}

/** My orders, by status tab. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MarketplaceOrdersScreen(viewModel: MarketplaceViewModel, onBack: () -> Unit, onOpenOrderDetail: (String) -> Unit) {
    val state = viewModel.ordersState
    // Keyed on Unit, like the home screen's load.
    LaunchedEffect(Unit) { viewModel.ensureOrdersLoaded() }
    Column(Modifier.fillMaxSize()) {
        TopAppBar(title = { Text("我的订单") }, navigationIcon = { BackIcon(onBack) })
        ScrollableTabRow(selectedTabIndex = state.selectedTabIndex, edgePadding = 8.dp) {
            viewModel.orderTabs.forEachIndexed { index, tab ->
                Tab(
                    selected = state.selectedTabIndex == index,
                    onClick = { MarketplaceOrderTabSelector(viewModel)(index) },
                    text = { Text(tab.label) }
                )
            }
        }
        Box(Modifier.fillMaxSize()) {
            when {
                state.isLoading && state.orders.isEmpty() -> CircularProgressIndicator(Modifier.align(Alignment.Center))
                // An empty list shows the error text if there is one, otherwise 暂无订单.
                state.orders.isEmpty() -> Text(state.errorMessage ?: "暂无订单", Modifier.align(Alignment.Center), color = textSecondary)
                else -> LazyColumn(Modifier.fillMaxSize().padding(horizontal = 16.dp)) {
                    marketplaceOrdersItem(state.orders, state, viewModel) { order -> OpenOrderDetailAction(onOpenOrderDetail, order)() }
                }
            }
        }
    }
}

/** One order row. */
@Composable
fun MarketplaceOrderCard(order: MarketplaceOrderSummary, onClick: () -> Unit) {
    Card(Modifier.fillMaxWidth().clickable(onClick = onClick)) {
        Column(Modifier.padding(12.dp)) {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                Text(order.goods_name, fontWeight = FontWeight.Bold)
                Text(order.order_status_text, color = textSecondary, fontSize = 13.sp)
            }
            // The server's formatted text is preferred; the raw price and time are fallbacks when
            // it is blank.
            Text(order.total_price_text.ifBlank { "${order.total_price} 星星" }, fontSize = 13.sp)
            Text(order.createtime_text.ifBlank { order.createtime }, color = textSecondary, fontSize = 12.sp)
        }
    }
}

/** One order: goods, price, status, delivery content and its log. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MarketplaceOrderDetailScreen(viewModel: MarketplaceViewModel, orderId: String, onBack: () -> Unit) {
    val state = viewModel.orderDetailState
    // Reloads whenever orderId changes.
    LaunchedEffect(orderId) { viewModel.loadOrderDetail(orderId) }
    Column(Modifier.fillMaxSize()) {
        TopAppBar(title = { Text("订单详情") }, navigationIcon = { BackIcon(onBack) })
        val order = state.order
        when {
            // The spinner shows only while a load runs with no order yet; otherwise a missing
            // order shows the error or 订单不存在.
            order == null && state.isLoading -> Box(Modifier.fillMaxSize()) { CircularProgressIndicator(Modifier.align(Alignment.Center)) }
            order == null -> Text(state.errorMessage ?: "订单不存在", Modifier.padding(16.dp), color = textSecondary)
            else -> Column(Modifier.verticalScroll(rememberScrollState()).padding(16.dp)) {
                Text(order.goods_name, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                Text("订单号 ${order.order_id}", fontSize = 13.sp)
                Text("状态 ${order.order_status_text}", fontSize = 13.sp)
                Text("实付 ${order.total_price_text.ifBlank { "${order.total_price} 星星" }}", fontSize = 13.sp)
                Text("下单时间 ${order.createtime_text.ifBlank { order.createtime }}", fontSize = 13.sp, color = textSecondary)
                if (order.delivery_status_text.isNotBlank()) Text("发货 ${order.delivery_status_text}", fontSize = 13.sp)
                // Logs are shown in the order the order carries them, each with an optional body.
                order.delivery_logs.forEach { log ->
                    Spacer(Modifier.height(6.dp))
                    Text(log.title, fontWeight = FontWeight.Medium)
                    if (log.content.isNotBlank()) Text(log.content, fontSize = 13.sp)
                }
            }
        }
    }
}

@Composable
private fun BackIcon(onBack: () -> Unit) {
    IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回") }
}

@Composable
private fun ActionMessageToast(viewModel: MarketplaceViewModel) {
    val context = LocalContext.current
    val message = viewModel.latestActionMessage
    // Used by both the home and detail screens. Keyed on the message, so a new message toasts once
    // and is then cleared through consumeActionMessage.
    LaunchedEffect(message) {
        if (message != null) {
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
            viewModel.consumeActionMessage()
        }
    }
}

/** The pill that shows for two seconds after a pull-to-refresh succeeded. */
@Composable
private fun RefreshSuccessBadge(eventId: Long, modifier: Modifier) {
    var visible by remember { mutableStateOf(false) }
    LaunchedEffect(eventId) {
        // 0 means no refresh has happened yet, so entering the screen does not flash the badge.
        // Each new id relaunches the effect and restarts the 2 s timer.
        if (eventId == 0L) return@LaunchedEffect
        visible = true
        delay(2000L)
        visible = false
    }
    AnimatedVisibility(visible, modifier.padding(top = 12.dp), content = ComposableSingletonsMarketplaceScreens.animatedBadge)
}

/**
 * FAILED and TIMEOUT both offer a retry. IDLE and any other value fall through to else.
 */
private fun adFlowLabel(state: MarketplaceAdFlowState): String = when (state) {
    MarketplaceAdFlowState.CREATING -> "准备中..."
    MarketplaceAdFlowState.LOADING_AD -> "加载广告中..."
    MarketplaceAdFlowState.PLAYING -> "播放中..."
    MarketplaceAdFlowState.POLLING -> "查询奖励中..."
    MarketplaceAdFlowState.FAILED -> "重新观看广告"
    MarketplaceAdFlowState.TIMEOUT -> "重新观看广告"
    else -> "观看广告领取"
}

/**
 * For example 3725 s gives 01:02:05. Hours are not capped at 24, so 90000 s gives 25:00:00.
 */
private fun formatCountdown(seconds: Int): String =
    "%02d:%02d:%02d".format(seconds / 3600, seconds % 3600 / 60, seconds % 60)

/**
 * Unwraps ContextWrapper layers, such as a themed wrapper around the activity, until it reaches an
 * Activity or a context that is not a wrapper. tailrec turns the recursion into a loop.
 */
internal tailrec fun Context.findActivity(): Activity? = when (this) {
    is Activity -> this
    is ContextWrapper -> baseContext.findActivity()
    else -> null
}

/** The classic marketplace home; the goods, orders and order routes share its activity-scoped view model. */
@Composable
fun MarketplaceClassicRouteContent(nav: AppNavigator) {
    MarketplaceScreen(
        viewModel = viewModel(),
        onBack = nav::pop,
        onOpenDetail = { nav.push(MarketplaceGoodsRoute(it)) },
        onOpenOrders = { nav.push(MarketplaceOrdersRoute) }
    )
}

/**
 * goodsId is part of the data class equality, so detail routes for different goods are distinct
 * routes.
 */
data class MarketplaceGoodsRoute(val goodsId: Long) : AppRoute {
    @Composable
    override fun Content(nav: AppNavigator) = MarketplaceGoodsDetailScreen(
        viewModel = viewModel(),
        goodsId = goodsId,
        onBack = nav::pop,
        onOpenOrderDetail = { nav.push(MarketplaceOrderDetailRoute(it)) },
        onOpenOrders = { nav.push(MarketplaceOrdersRoute) }
    )
}

data object MarketplaceOrdersRoute : AppRoute {
    @Composable
    override fun Content(nav: AppNavigator) = MarketplaceOrdersScreen(
        viewModel = viewModel(),
        onBack = nav::pop,
        onOpenOrderDetail = { nav.push(MarketplaceOrderDetailRoute(it)) }
    )
}

/**
 * orderId is part of equality in the same way as the goods route.
 */
data class MarketplaceOrderDetailRoute(val orderId: String) : AppRoute {
    @Composable
    override fun Content(nav: AppNavigator) = MarketplaceOrderDetailScreen(viewModel(), orderId, nav::pop)
}
