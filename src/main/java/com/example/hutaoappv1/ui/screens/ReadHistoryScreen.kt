package com.example.hutaoappv1.ui.screens

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.internal.ComposableLambda
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.hutaoappv1.config.AppConfig
import com.example.hutaoappv1.data.model.UserSession
import com.example.hutaoappv1.security.SecureRequestHelper
import com.example.hutaoappv1.ui.theme.LocalAppColors
import com.google.gson.Gson
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.math.roundToInt

// ═══════════════════════════════════════════
// 阅读记录（经典版）：分页列表 + 缓存，左滑删除，批量删除，点击继续阅读
// 列表：read_history_list.php；删除：read_history_delete.php
// ═══════════════════════════════════════════

private const val HISTORY_PREF = "read_history_cache"
private const val HISTORY_KEY_DATA = "data"
private const val HISTORY_PAGE_SIZE = 20

@Composable
fun ReadHistoryScreen(
    onBack: () -> Unit,
    onNavigateToReader: (bookId: Int, articleId: Int, bookTitle: String) -> Unit,
) {
    val colors = LocalAppColors.current
    val context = LocalContext.current
    val haptic = LocalHapticFeedback.current
    val scope = rememberCoroutineScope()
    val prefs = remember { context.getSharedPreferences(HISTORY_PREF, Context.MODE_PRIVATE) }
    val gson = remember { Gson() }

    val historyList = remember { mutableStateOf(listOf<ReadHistoryItem>()) }
    val deletingKeys = remember { mutableStateOf(setOf<String>()) }
    val isBatchMode = remember { mutableStateOf(false) }
    val selectedKeys = remember { mutableStateOf(setOf<String>()) }
    val revealedArticleId = remember { mutableIntStateOf(-1) }
    var currentPage by remember { mutableIntStateOf(0) }
    var totalPages by remember { mutableIntStateOf(1) }
    var isLoading by remember { mutableStateOf(false) }

    fun loadPage(page: Int) {
        if (isLoading || !UserSession.isLoggedIn) return
        isLoading = true
        scope.launch(Dispatchers.Main) {
            val result = fetchHistoryPage(page)
            if (result != null) {
                historyList.value = if (page == 1) result.list else (historyList.value + result.list).distinctBy { it.uniqueKey }
                currentPage = page
                totalPages = result.totalPages
                if (page == 1) saveHistoryCache(prefs, gson, result)
            } else if (page == 1) {
                showHistoryMessage(context, "加载失败，请稍后重试")
            }
            isLoading = false
        }
    }

    LaunchedEffect(Unit) {
        // 先显示缓存，再从后端刷新第一页
        loadHistoryCache(prefs, gson)?.let { historyList.value = it.list }
        loadPage(1)
    }

    val listState = rememberLazyListState()
    val reachBottom by remember {
        derivedStateOf {
            val last = listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: 0
            last >= listState.layoutInfo.totalItemsCount - 1
        }
    }
    LaunchedEffect(reachBottom, currentPage, totalPages) {
        if (reachBottom && currentPage in 1 until totalPages) loadPage(currentPage + 1)
    }

    Column(Modifier.fillMaxSize().background(colors.background)) {
        Row(
            modifier = Modifier.fillMaxWidth().background(colors.surface).padding(horizontal = 4.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "返回", tint = colors.textPrimary) }
            Text("阅读记录", color = colors.textPrimary, fontSize = 18.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
            if (historyList.value.isNotEmpty()) {
                TextButton(onClick = {
                    isBatchMode.value = !isBatchMode.value
                    selectedKeys.value = emptySet()
                    revealedArticleId.intValue = -1
                }) { Text(if (isBatchMode.value) "完成" else "编辑", color = colors.textPrimary) }
            }
        }

        Box(Modifier.weight(1f)) {
            if (!UserSession.isLoggedIn) {
                Text("登录后查看阅读记录", color = colors.textHint, fontSize = 15.sp, modifier = Modifier.align(Alignment.Center))
            } else if (historyList.value.isEmpty() && !isLoading) {
                Text("暂无阅读记录", color = colors.textHint, fontSize = 15.sp, modifier = Modifier.align(Alignment.Center))
            }
            val items = historyList.value
            val row = ReadHistoryItemRow(
                items = items,
                colors = colors,
                deletingKeys = deletingKeys,
                haptic = haptic,
                coroutineScope = scope,
                context = context,
                prefs = prefs,
                gson = gson,
                onNavigateToReader = onNavigateToReader,
                isBatchMode = isBatchMode,
                selectedKeys = selectedKeys,
                revealedArticleId = revealedArticleId,
                historyList = historyList,
            )
            LazyColumn(state = listState, modifier = Modifier.fillMaxSize()) {
                items(items.size, key = { items[it].uniqueKey }) { index -> row(this, index) }
            }
        }

        if (isBatchMode.value) {
            Row(
                modifier = Modifier.fillMaxWidth().background(colors.surface).padding(horizontal = 16.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                val allKeys = historyList.value.map { it.uniqueKey }.toSet()
                val allSelected = allKeys.isNotEmpty() && selectedKeys.value.containsAll(allKeys)
                TextButton(onClick = { selectedKeys.value = if (allSelected) emptySet() else allKeys }) {
                    Text(if (allSelected) "取消全选" else "全选", color = colors.textPrimary)
                }
                Spacer(Modifier.weight(1f))
                TextButton(
                    enabled = selectedKeys.value.isNotEmpty(),
                    onClick = {
                        val selected = historyList.value.filter { it.uniqueKey in selectedKeys.value }
                        scope.launch(Dispatchers.Main) {
                            val (ok, msg) = deleteHistory(selected.map { it.articleId })
                            showHistoryMessage(context, msg)
                            if (ok) {
                                historyList.value = historyList.value - selected.toSet()
                                saveHistoryCache(prefs, gson, HistoryResult(historyList.value, totalPages, ""))
                                selectedKeys.value = emptySet()
                                isBatchMode.value = false
                            }
                        }
                    },
                ) { Text("删除(${selectedKeys.value.size})", color = Color(0xFFE53935)) }
            }
        }
    }
}

/** Deletes one record: the row shrinks away while the request runs and comes back if it fails. */
internal fun deleteSingle(
    haptic: HapticFeedback,
    scope: CoroutineScope,
    deletingKeysState: MutableState<Set<String>>,
    context: Context,
    prefs: SharedPreferences,
    gson: Gson,
    historyListState: MutableState<List<ReadHistoryItem>>,
    revealedArticleIdState: MutableIntState,
    item: ReadHistoryItem,
) {
    haptic.performHapticFeedback(HapticFeedbackType.LongPress)
    deletingKeysState.value = deletingKeysState.value + item.uniqueKey
    scope.launch(Dispatchers.Main) {
        val (ok, msg) = deleteHistory(listOf(item.articleId))
        if (ok) {
            // 等收起动画播完再从列表移除
            delay(300)
            historyListState.value = historyListState.value.filterNot { it.uniqueKey == item.uniqueKey }
            saveHistoryCache(prefs, gson, HistoryResult(historyListState.value, 1, ""))
        }
        deletingKeysState.value = deletingKeysState.value - item.uniqueKey
        if (revealedArticleIdState.intValue == item.articleId) revealedArticleIdState.intValue = -1
        showHistoryMessage(context, msg)
    }
}

/** Called from ReadHistoryItemContent's compiled form, which hands over its composer. */
internal fun BatchSelectRow(
    item: ReadHistoryItem,
    isSelected: Boolean,
    onToggleSelect: () -> Unit,
    composer: Composer,
    `$changed`: Int,
) {
    (batchSelectRowContent as ComposableLambda).invoke(item, isSelected, onToggleSelect, composer, `$changed`)
}

/** Called from ReadHistoryItemContent's compiled form, which hands over its composer. */
internal fun SwipeToDeleteRow(
    item: ReadHistoryItem,
    showImage: Boolean,
    onReveal: () -> Unit,
    onHide: () -> Unit,
    onDelete: () -> Unit,
    onNavigate: () -> Unit,
    composer: Composer,
    `$changed`: Int,
) {
    (swipeToDeleteRowContent as ComposableLambda).invoke(item, showImage, onReveal, onHide, onDelete, onNavigate, composer, `$changed`)
}

private val batchSelectRowContent: @Composable (ReadHistoryItem, Boolean, () -> Unit) -> Unit = { item, isSelected, onToggleSelect ->
    val colors = LocalAppColors.current
    Row(
        modifier = Modifier.fillMaxWidth().background(colors.surface).clickable(onClick = onToggleSelect).padding(horizontal = 8.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Checkbox(checked = isSelected, onCheckedChange = { onToggleSelect() })
        HistoryRowText(item, Modifier.weight(1f))
    }
}

/** Swipe left reveals 删除; `showImage` is whether the row is revealed. A tap reads on, or hides the button. */
private val swipeToDeleteRowContent: @Composable (ReadHistoryItem, Boolean, () -> Unit, () -> Unit, () -> Unit, () -> Unit) -> Unit =
    { item, showImage, onReveal, onHide, onDelete, onNavigate ->
        val colors = LocalAppColors.current
        val scope = rememberCoroutineScope()
        val deleteButtonWidthPx = with(LocalDensity.current) { 80.dp.toPx() }
        val offsetX = remember { Animatable(0f) }
        LaunchedEffect(showImage) { offsetX.animateTo(if (showImage) -deleteButtonWidthPx else 0f) }
        Box(Modifier.fillMaxWidth().height(84.dp)) {
            // The button is there only while the row is moved aside.
            if (offsetX.value < 0f) {
                Box(
                    modifier = Modifier.align(Alignment.CenterEnd).width(80.dp).fillMaxHeight().background(Color(0xFFE53935)).clickable(onClick = onDelete),
                    contentAlignment = Alignment.Center,
                ) { Text("删除", color = Color.White, fontSize = 14.sp) }
            }
            Row(
                modifier = Modifier
                    .offset { IntOffset(offsetX.value.roundToInt(), 0) }
                    .fillMaxSize()
                    .background(colors.surface)
                    .pointerInput(item.uniqueKey) {
                        detectHorizontalDragGestures(
                            onDragEnd = { scope.launch(Dispatchers.Main) { settleDeleteSwipe(offsetX, deleteButtonWidthPx, onReveal, onHide) } },
                            onHorizontalDrag = { _, d -> scope.launch(Dispatchers.Main) { dragDeleteSwipe(offsetX, d, deleteButtonWidthPx) } },
                        )
                    }
                    .clickable { if (showImage) onHide() else onNavigate() }
                    .padding(horizontal = 16.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                HistoryRowText(item, Modifier.weight(1f))
            }
        }
    }

@Composable
private fun HistoryRowText(item: ReadHistoryItem, modifier: Modifier) {
    val colors = LocalAppColors.current
    Row(modifier, verticalAlignment = Alignment.CenterVertically) {
        Box(
            modifier = Modifier.width(44.dp).height(58.dp).clip(RoundedCornerShape(6.dp)).background(colors.card),
            contentAlignment = Alignment.Center,
        ) { Text(item.bookTitle.take(1), color = colors.textHint, fontWeight = FontWeight.Bold) }
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(item.bookTitle, color = colors.textPrimary, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Spacer(Modifier.height(3.dp))
            Text("读到: ${item.articleTitle}", color = colors.textSecondary, fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Spacer(Modifier.height(3.dp))
            Text("${item.readTime} · 已读 ${item.readProgress}%", color = colors.textHint, fontSize = 11.sp, maxLines = 1)
        }
    }
}

// ═══ 缓存与网络 ═══

private fun loadHistoryCache(prefs: SharedPreferences, gson: Gson): HistoryResult? = try {
    prefs.getString("${HISTORY_KEY_DATA}_${UserSession.userInfo.uid}", null)?.let { gson.fromJson(it, HistoryResult::class.java) }
} catch (_: Exception) {
    null
}

private fun saveHistoryCache(prefs: SharedPreferences, gson: Gson, result: HistoryResult) {
    prefs.edit().putString("${HISTORY_KEY_DATA}_${UserSession.userInfo.uid}", gson.toJson(result)).apply()
}

private fun historyPost(name: String, params: Map<String, Any?>): Map<String, Any?>? =
    SecureRequestHelper.postEncryptedBlocking(
        url = "http://203.0.113.10:54726/api/app/an/a/api/$name",
        params = mapOf(
            "token" to UserSession.token,
            "merchant_id" to AppConfig.MERCHANT_ID,
            "site_id" to AppConfig.SITE_ID,
        ) + params,
        options = SecureRequestHelper.Options(logTag = "readHistoryPost"),
    )

private fun Any?.num(): Int = (this as? Number)?.toInt() ?: 0

internal suspend fun fetchHistoryPage(page: Int): HistoryResult? = withContext(Dispatchers.IO) {
    val result = historyPost("read_history_list.php", mapOf("page" to page, "page_size" to HISTORY_PAGE_SIZE)) ?: return@withContext null
    if (result["code"] == null || result["code"].num() != 0) return@withContext null
    val data = result["data"] as? Map<*, *> ?: return@withContext null
    val list = (data["list"] as? List<*>).orEmpty().mapNotNull { it as? Map<*, *> }.map { m ->
        ReadHistoryItem(
            bookId = m["book_id"].num(),
            articleId = m["article_id"].num(),
            readProgress = m["read_progress"].num(),
            readTime = m["read_time"] as? String ?: "",
            bookTitle = m["book_title"] as? String ?: "",
            bookAbstract = m["book_abstract"] as? String ?: "",
            bookCover = m["book_cover"] as? String ?: "",
            authorName = m["author_name"] as? String ?: "",
            articleTitle = m["article_title"] as? String ?: "",
        )
    }
    HistoryResult(list, data["total_pages"].num().coerceAtLeast(1), data["version"] as? String ?: "")
}

internal suspend fun deleteHistory(articleIds: List<Int>): Pair<Boolean, String> = withContext(Dispatchers.IO) {
    val result = historyPost("read_history_delete.php", mapOf("article_ids" to articleIds)) ?: return@withContext false to "网络错误"
    (result["code"] != null && result["code"].num() == 0) to (result["message"] as? String ?: "删除失败")
}
