/*
 * Builds the "我的书圈" page: four tabs with the user's posts, collected posts, browsing history and a
 * growth record with a points and experience ledger. Each list tab keeps its items, page counters
 * and loading flags in remembered state. It fetches page 1 once on entry through bbsCall-backed
 * fetch functions and appends further pages through loadMorePage when LoadMoreOnScrollEnd fires.
 * Parsers read fields through BbsModerationApi with defaults, so missing keys become blanks or
 * zeros. The two post tabs also apply BookCirclePostSyncStore events, so changes made on other
 * screens show without a refetch.
 */
package com.example.hutaoappv1.ui.screens

import android.content.Context
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.hutaoappv1.AppNavigator
import com.example.hutaoappv1.AppRoute
import com.example.hutaoappv1.PostDetailRoute
import com.example.hutaoappv1.ui.theme.textHint
import com.example.hutaoappv1.ui.theme.textSecondary
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.launch

/** "我的书圈": my posts, my collects and the browsing history. */
internal data object BookCircleMineRoute : AppRoute {
    /**
     * Back pops this route; tapping a post pushes PostDetailRoute with that post's id.
     */
    @Composable
    override fun Content(nav: AppNavigator) = BookCircleMineScreen(onBack = { nav.pop() }, onNavigateToPostDetail = { nav.push(PostDetailRoute(it)) })
}

// ---- calls: bbs_post_my.php, bbs_collect_list.php, bbs_history_list.php ----

internal fun parseMinePost(map: Map<String, Any?>): MinePostItem = with(BbsModerationApi) {
    // A missing or non-map "author" comes back from bbsMap as an empty map, so the author fields
    // become blank instead of failing. Status falls back to 1 when the server omits it, which
    // keeps the post in the filtered "我的帖子" list.
    val author = bbsMap(map, "author")
    MinePostItem(
        postId = long(map, "post_id", 0L),
        title = string(map, "title"),
        coverUrl = string(map, "cover_url"),
        contentText = string(map, "content_text"),
        likeCount = int(map, "like_count", 0),
        replyCount = int(map, "reply_count", 0),
        collectCount = int(map, "collect_count", 0),
        isLiked = bool(map, "is_liked"),
        isCollected = bool(map, "is_collected"),
        createTime = string(map, "createtime"),
        updateTime = string(map, "updatetime"),
        collectTime = string(map, "collect_time"),
        status = int(map, "status", 1),
        statusReason = string(map, "status_reason"),
        lastEditTime = string(map, "last_edit_time"),
        author = MineAuthor(string(author, "uid"), string(author, "nickname"), string(author, "avatar")),
        tags = bbsMapList(map, "tags").map { MineTag(int(it, "id", 0), string(it, "name")) }
    )
}

/**
 * One parser serves both "my posts" and "my collects": name picks the endpoint, and both answer
 * with a "list" of posts plus "total_pages". Returns null only when bbsCall fails. A missing
 * total_pages counts as one page, so paging stops after the first.
 */
internal suspend fun fetchMinePosts(context: Context, name: String, page: Int): MineListResult? {
    // Page size is fixed at 20 for every list in this file, and page numbers start at 1.
    val data = bbsCall(context, name, mapOf("page" to page, "page_size" to 20)) ?: return null
    return MineListResult(bbsMapList(data, "list").map { parseMinePost(it) }, BbsModerationApi.int(data, "total_pages", 1))
}

/**
 * History rows carry view times instead of counters, so they get a lighter item type. As with
 * posts, a missing author map gives blank author fields.
 */
internal suspend fun fetchHistory(context: Context, page: Int): BbsHistoryListResult? {
    val data = bbsCall(context, "bbs_history_list.php", mapOf("page" to page, "page_size" to 20)) ?: return null
    return BbsHistoryListResult(bbsMapList(data, "list").map {
        with(BbsModerationApi) {
            val author = bbsMap(it, "author")
            BbsHistoryItem(long(it, "post_id", 0L), string(it, "title"), string(it, "cover_url"), string(it, "content_text"),
                string(it, "view_time"), string(it, "first_view_time"), MineAuthor(string(author, "uid"), string(author, "nickname"), string(author, "avatar")))
        }
    }, BbsModerationApi.int(data, "total_pages", 1))
}

/**
 * Returns whatever deletePost reports, true only when the call got a successful answer.
 */
internal suspend fun deleteMinePost(context: Context, postId: Long): Boolean = deletePost(context, postId)

/**
 * A failed call returns null, and no toast is shown here beyond what bbsCall already showed.
 */
internal suspend fun toggleMineCollect(context: Context, postId: Long, collect: Boolean): MineCollectActionResult? {
    val result = togglePostCollect(context, postId, collect) ?: return null
    // The toast must run on the main thread, so it is switched there before the same result is
    // returned to the caller.
    return MineCollectActionResult(result.postId, result.collectCount, result.isCollected).also { withContext(Dispatchers.Main) { showToggleMineCollectResultToast(context, it) } }
}

/**
 * Shared paging step for every list here, with at most one request in flight. fetch is asked for
 * the page after currentPage and returns the new items with the server's page count, or null on
 * failure.
 */
private fun <T> loadMorePage(
    scope: CoroutineScope,
    isLoadingMore: MutableState<Boolean>,
    currentPage: MutableIntState,
    totalPages: MutableIntState,
    items: MutableState<List<T>>,
    key: (T) -> Long,
    fetch: suspend (Int) -> Pair<List<T>, Int>?
) {
    // Stops when a load is already running or the last known page is reached. For example,
    // currentPage 3 with totalPages 3 requests nothing more.
    if (isLoadingMore.value || currentPage.intValue >= totalPages.intValue) return
    // Set before launching, so a second scroll trigger in the same frame sees the flag and returns
    // instead of requesting the same page twice.
    isLoadingMore.value = true
    scope.launch {
        // On null nothing changes but the flag, so the next scroll to the end retries the same
        // page.
        fetch(currentPage.intValue + 1)?.let { (list, pages) ->
            val known = items.value.map(key).toSet()
            // Items already shown are dropped by key, because pages can shift when entries change
            // between requests. Duplicate keys are not allowed in a LazyColumn.
            items.value = items.value + list.filterNot { key(it) in known }
            // The page advances only after a successful page. totalPages is replaced because the
            // server's count can change between pages.
            currentPage.intValue += 1
            totalPages.intValue = pages
        }
        // Cleared after success and failure alike, so paging can resume.
        isLoadingMore.value = false
    }
}

/**
 * The posts and collects variants differ only in the endpoint, and both dedupe on postId.
 */
internal fun bbsMyPostsLoadMore(scope: CoroutineScope, isLoadingMore: MutableState<Boolean>, currentPage: MutableIntState, totalPages: MutableIntState, context: Context, posts: MutableState<List<MinePostItem>>) =
    loadMorePage(scope, isLoadingMore, currentPage, totalPages, posts, { it.postId }) { page -> fetchMinePosts(context, "bbs_post_my.php", page)?.let { it.list to it.totalPages } }

internal fun bbsMyCollectsLoadMore(scope: CoroutineScope, isLoadingMore: MutableState<Boolean>, currentPage: MutableIntState, totalPages: MutableIntState, context: Context, posts: MutableState<List<MinePostItem>>) =
    loadMorePage(scope, isLoadingMore, currentPage, totalPages, posts, { it.postId }) { page -> fetchMinePosts(context, "bbs_collect_list.php", page)?.let { it.list to it.totalPages } }

/**
 * History overload of loadMore, deduping on postId. The asset-log overload below shares the name
 * but also takes the filter state.
 */
internal fun loadMore(scope: CoroutineScope, isLoadingMore: MutableState<Boolean>, currentPage: MutableIntState, totalPages: MutableIntState, context: Context, historyList: MutableState<List<BbsHistoryItem>>) =
    loadMorePage(scope, isLoadingMore, currentPage, totalPages, historyList, { it.postId }) { page -> fetchHistory(context, page)?.let { it.list to it.totalPages } }

// ---- growth: bbs_growth_info.php, bbs_growth_rules.php, bbs_asset_log.php (names inferred) ----

internal suspend fun fetchGrowthInfo(context: Context): BbsGrowthInfo? {
    // next_level_exp becomes null when the key is absent or holds null, and growthSummaryOf reads
    // that as the top level.
    val data = bbsCall(context, "bbs_growth_info.php", emptyMap()) ?: return null
    return with(BbsModerationApi) {
        BbsGrowthInfo(int(data, "growth_level", 1), int(data, "growth_exp", 0), data["next_level_exp"]?.let { int(data, "next_level_exp", 0) }, int(data, "need_exp", 0))
    }
}

internal suspend fun fetchGrowthRules(context: Context): BbsGrowthRules? {
    val data = bbsCall(context, "bbs_growth_rules.php", emptyMap()) ?: return null
    return with(BbsModerationApi) {
        // max_level defaults to 0, and each rule defaults to level 0 and need_exp 0 when fields
        // are missing.
        BbsGrowthRules(int(data, "max_level", 0), bbsMapList(data, "list").map { BbsGrowthRule(int(it, "level", 0), string(it, "level_name"), int(it, "need_exp", 0)) })
    }
}

/** assetType: 0 all, 1 points, 2 experience. */
internal suspend fun fetchAssetLogs(context: Context, assetType: Int, page: Int): BbsAssetLogListResult? {
    val params = mutableMapOf<String, Any?>("page" to page, "page_size" to 20)
    // asset_type is sent only for 1 or 2. For 0 it is left out, so every kind is requested.
    if (assetType > 0) params["asset_type"] = assetType
    val data = bbsCall(context, "bbs_asset_log.php", params) ?: return null
    return BbsAssetLogListResult(bbsMapList(data, "list").map {
        with(BbsModerationApi) {
            BbsAssetLogItem(string(it, "log_id"), int(it, "asset_type", 0), string(it, "action_type"), int(it, "before_value", 0), int(it, "delta", 0),
                int(it, "after_value", 0), string(it, "source_type"), string(it, "source_id"), string(it, "biz_no"), string(it, "remark"), string(it, "create_time"))
        }
    }, BbsModerationApi.int(data, "total_pages", 1))
}

internal fun loadMore(scope: CoroutineScope, isLoadingMore: MutableState<Boolean>, currentPage: MutableIntState, totalPages: MutableIntState, context: Context, selectedAssetType: MutableIntState, logs: MutableState<List<BbsAssetLogItem>>) {
    // The filter is read once when paging starts, so the page request keeps the filter it began
    // with even if the chip changes while it runs.
    val assetType = selectedAssetType.intValue
    // Log ids are strings, and one that does not parse as a number is keyed as 0 for
    // deduplication.
    loadMorePage(scope, isLoadingMore, currentPage, totalPages, logs, { it.logId.toLongOrNull() ?: 0L }) { page -> fetchAssetLogs(context, assetType, page)?.let { it.list to it.totalPages } }
}

/** The summary line of the growth page: level, progress to the next level and what it needs. */
internal fun growthSummaryOf(info: BbsGrowthInfo, rules: BbsGrowthRules?): GrowthSummaryUiState {
    // The level name comes from the rule whose level equals the user's level. With no rules or no
    // match it is empty, and trim then drops the trailing space, giving e.g. "Lv.3".
    val name = rules?.list?.firstOrNull { it.level == info.growthLevel }?.levelName.orEmpty()
    val next = info.nextLevelExp
    // A null next-level threshold means the top level: the bar is full and the text says the
    // maximum level is reached.
    return if (next == null) {
        GrowthSummaryUiState("Lv.${info.growthLevel} $name".trim(), 1f, "经验 ${info.growthExp}，已达最高等级")
    } else {
        // Progress is exp divided by the next threshold, clamped to 0..1. For example, 150 exp
        // with next 300 gives 0.5 and "经验 150 / 300，还需 <needExp>". A threshold of 0 or less gives
        // 0 instead of dividing by zero.
        GrowthSummaryUiState("Lv.${info.growthLevel} $name".trim(), if (next > 0) (info.growthExp.toFloat() / next).coerceIn(0f, 1f) else 0f, "经验 ${info.growthExp} / $next，还需 ${info.needExp}")
    }
}

/** A post of my lists with the fields a sync event carries replaced. */
internal fun applySyncEvent(item: MinePostItem, event: BookCirclePostSyncEvent): MinePostItem {
    // Events for other posts return the item unchanged, and each nullable event field replaces its
    // value only when set. replyCount adds the event's delta and never drops below zero, so 0 with
    // delta -1 stays 0. isDeleted true sets status 2, the state MinePostCard labels as deleted.
    if (item.postId != event.postId) return item
    return item.copy(
        title = event.title ?: item.title,
        contentText = event.contentText ?: item.contentText,
        coverUrl = event.coverUrl ?: item.coverUrl,
        updateTime = event.updatedTime ?: item.updateTime,
        likeCount = event.likeCount ?: item.likeCount,
        isLiked = event.isLiked ?: item.isLiked,
        collectCount = event.collectCount ?: item.collectCount,
        isCollected = event.isCollected ?: item.isCollected,
        replyCount = (item.replyCount + event.replyCountDelta).coerceAtLeast(0),
        status = if (event.isDeleted == true) 2 else item.status
    )
}

// ---- screen ----

@Composable
fun BookCircleMineScreen(onBack: () -> Unit, onNavigateToPostDetail: (Long) -> Unit) {
    // Tab index runs from 0 to 3, and the else branch of the when below covers 3, the growth tab.
    val selectedTab = remember { mutableIntStateOf(0) }
    Column(Modifier.fillMaxSize()) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回") }
            Text("我的书圈", fontSize = 18.sp, fontWeight = FontWeight.Bold)
        }
        val tabs = listOf("我的帖子", "我的收藏", "浏览历史", "成长记录")
        TabRow(selectedTabIndex = selectedTab.intValue) {
            tabs.forEachIndexed { i, label -> Tab(selected = selectedTab.intValue == i, onClick = { selectedTab.intValue = i }, text = { Text(label) }) }
        }
        // Only the selected tab's list is composed. Switching tabs drops the previous list's
        // remembered state, so returning to it reloads from page 1.
        when (selectedTab.intValue) {
            0 -> BbsMyPostsList(onNavigateToPostDetail)
            1 -> BbsMyCollectsList(onNavigateToPostDetail)
            2 -> BbsHistoryList(onNavigateToPostDetail)
            else -> BbsGrowthList()
        }
    }
}

@Composable
private fun BbsMyPostsList(onNavigateToPostDetail: (Long) -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val posts = remember { mutableStateOf(emptyList<MinePostItem>()) }
    val currentPage = remember { mutableIntStateOf(1) }
    val totalPages = remember { mutableIntStateOf(1) }
    val isLoadingMore = remember { mutableStateOf(false) }
    val loaded = remember { mutableStateOf(false) }
    val deleteTarget = remember { mutableStateOf<MinePostItem?>(null) }
    // Starts at the id of the newest event already in the store, or 0 when the store is empty. It
    // is passed with every events update to BbsMyPostsSyncAction.
    val lastSyncEventId = remember { mutableStateOf(BookCirclePostSyncStore.events.value.lastOrNull()?.id ?: 0L) }
    val listState = rememberLazyListState()
    // Runs once when the tab enters composition. loaded is set even when the fetch fails, so the
    // empty-state text appears instead of a blank list.
    LaunchedEffect(Unit) {
        fetchMinePosts(context, "bbs_post_my.php", 1)?.let { posts.value = it.list; totalPages.intValue = it.totalPages }
        loaded.value = true
    }
    val events by BookCirclePostSyncStore.events.collectAsState()
    // Re-runs whenever the store's event list changes, applying the new events to posts.
    LaunchedEffect(events) { BbsMyPostsSyncAction(lastSyncEventId, posts)(events) }
    // Fires the paging action when the list reaches its end. currentPage and totalPages are the
    // same holders the action changes, so both sides see one set of counters.
    LoadMoreOnScrollEnd(listState, isLoadingMore, currentPage, totalPages, BbsMyPostsLoadMoreAction(scope, isLoadingMore, currentPage, totalPages, context, posts))
    // Only status 1 (shown) and 2 (deleted by me) are listed.
    val list = posts.value.filter { it.status == 1 || it.status == 2 }
    LazyColumn(state = listState, modifier = Modifier.fillMaxSize()) {
        // The empty state waits for the first answer, so it does not flash before anything has
        // loaded.
        if (list.isEmpty() && loaded.value) item { BbsScreenUi.InlineEmptyState("还没有发过帖子") }
        val content = BbsMyPostsItemContent(list, onNavigateToPostDetail, deleteTarget)
        // Keys are post ids, and loadMorePage's deduplication keeps them unique.
        items(list.size, key = { list[it].postId }) { content(this, it) }
        // footer adds a loading row while a page loads, and the bottom item always.
        footer(isLoadingMore.value, myPostsLoadingFooter)
    }
    // deleteTarget is set by the item content's delete action, and a non-null value shows this
    // confirm dialog.
    deleteTarget.value?.let { target ->
        ConfirmDialog("删除帖子", "删除后会在“我的帖子”中显示为已删除，确定继续吗？", onDismiss = { deleteTarget.value = null }) {
            scope.launch {
                deleteMinePostAndRefresh(context, target, posts, deleteTarget)
                // The sync event is emitted only when deleteTarget is null after
                // deleteMinePostAndRefresh returns.
                if (deleteTarget.value == null) BookCirclePostSyncStore.emit(postId = target.postId, isDeleted = true)
            }
        }
    }
}

@Composable
private fun BbsMyCollectsList(onNavigateToPostDetail: (Long) -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val posts = remember { mutableStateOf(emptyList<MinePostItem>()) }
    val currentPage = remember { mutableIntStateOf(1) }
    val totalPages = remember { mutableIntStateOf(1) }
    val isLoadingMore = remember { mutableStateOf(false) }
    val loaded = remember { mutableStateOf(false) }
    val lastSyncEventId = remember { mutableStateOf(BookCirclePostSyncStore.events.value.lastOrNull()?.id ?: 0L) }
    val listState = rememberLazyListState()
    LaunchedEffect(Unit) {
        fetchMinePosts(context, "bbs_collect_list.php", 1)?.let { posts.value = it.list; totalPages.intValue = it.totalPages }
        loaded.value = true
    }
    val events by BookCirclePostSyncStore.events.collectAsState()
    // Collects use their own sync helper, with the same last-event id scheme as the posts tab.
    LaunchedEffect(events) { BbsMyCollectsSync(lastSyncEventId, posts).sync(events) }
    LoadMoreOnScrollEnd(listState, isLoadingMore, currentPage, totalPages, BbsMyCollectsLoadMoreAction(scope, isLoadingMore, currentPage, totalPages, context, posts))
    // Unlike my posts, collected posts are listed without a status filter.
    val list = posts.value
    LazyColumn(state = listState, modifier = Modifier.fillMaxSize()) {
        if (list.isEmpty() && loaded.value) item { BbsScreenUi.InlineEmptyState("还没有收藏帖子") }
        // The item content gets scope, context and posts, so a row's action can change the list
        // itself.
        val content = BbsMyCollectsItemContent(list, onNavigateToPostDetail, scope, context, posts)
        items(list.size, key = { list[it].postId }) { content.invoke(this, it) }
        footer(isLoadingMore.value, myCollectsLoadingFooter)
    }
}

@Composable
private fun BbsHistoryList(onNavigateToPostDetail: (Long) -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val history = remember { mutableStateOf(emptyList<BbsHistoryItem>()) }
    val currentPage = remember { mutableIntStateOf(1) }
    val totalPages = remember { mutableIntStateOf(1) }
    val isLoadingMore = remember { mutableStateOf(false) }
    val loaded = remember { mutableStateOf(false) }
    val listState = rememberLazyListState()
    // Same once-per-entry first load as the post tabs. History has no sync events, so it only
    // changes by paging.
    LaunchedEffect(Unit) {
        fetchHistory(context, 1)?.let { history.value = it.list; totalPages.intValue = it.totalPages }
        loaded.value = true
    }
    LoadMoreOnScrollEnd(listState, isLoadingMore, currentPage, totalPages, BbsHistoryLoadMore(scope, isLoadingMore, currentPage, totalPages, context, history))
    val list = history.value
    LazyColumn(state = listState, modifier = Modifier.fillMaxSize()) {
        if (list.isEmpty() && loaded.value) item { BbsScreenUi.InlineEmptyState("还没有浏览记录") }
        val content = BbsHistoryItemContent(list, onNavigateToPostDetail)
        items(list.size, key = { list[it].postId }) { content(this, it) }
        footer(isLoadingMore.value, browsingHistoryLoadingFooter)
    }
}

@Composable
private fun BbsGrowthList() {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val info = remember { mutableStateOf<BbsGrowthInfo?>(null) }
    val rules = remember { mutableStateOf<BbsGrowthRules?>(null) }
    val logs = remember { mutableStateOf(emptyList<BbsAssetLogItem>()) }
    val selectedAssetType = remember { mutableIntStateOf(0) }
    val currentPage = remember { mutableIntStateOf(1) }
    val totalPages = remember { mutableIntStateOf(1) }
    val isLoadingMore = remember { mutableStateOf(false) }
    val loaded = remember { mutableStateOf(false) }
    val listState = rememberLazyListState()
    // Level info and rules are fetched once, one after the other. If the rules fail, the summary
    // still shows, only without a level name or the rule line.
    LaunchedEffect(Unit) {
        info.value = fetchGrowthInfo(context)
        rules.value = fetchGrowthRules(context)
    }
    // Keyed on the filter, so picking a chip restarts this effect and replaces the ledger with
    // page 1 of the new filter.
    LaunchedEffect(selectedAssetType.intValue) {
        // Cleared first so the empty state stays hidden while the new filter loads.
        loaded.value = false
        // currentPage is reset only on success, together with the new list, so the counters and
        // the list stay in step.
        fetchAssetLogs(context, selectedAssetType.intValue, 1)?.let { logs.value = it.list; currentPage.intValue = 1; totalPages.intValue = it.totalPages }
        loaded.value = true
    }
    // BbsGrowthLoadMore receives the filter state, so paging asks for the same asset type as the
    // list on screen.
    LoadMoreOnScrollEnd(listState, isLoadingMore, currentPage, totalPages, BbsGrowthLoadMore(scope, isLoadingMore, currentPage, totalPages, context, selectedAssetType, logs))
    val list = logs.value
    LazyColumn(state = listState, modifier = Modifier.fillMaxSize()) {
        // The summary and filter rows use fixed string keys. Log rows use a "log_" prefix, so
        // their keys never collide with these or with the footer keys.
        item(key = "summary") {
            info.value?.let { growth ->
                val summary = growthSummaryOf(growth, rules.value)
                Column(Modifier.fillMaxWidth().padding(16.dp)) {
                    Text(summary.levelLabel, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                    LinearProgressIndicator(progress = { summary.progress }, modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp))
                    Text(summary.summaryText, fontSize = 13.sp, color = textSecondary)
                    rules.value?.let { r ->
                        Text(r.list.joinToString("  ") { "Lv.${it.level} ${it.levelName} ${it.needExp}" }, fontSize = 12.sp, color = textHint, modifier = Modifier.padding(top = 6.dp))
                    }
                }
            }
        }
        item(key = "filter") {
            Row(Modifier.padding(horizontal = 16.dp, vertical = 4.dp), horizontalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(8.dp)) {
                // Chip values match fetchAssetLogs' assetType: 0 all, 1 points, 2 experience.
                listOf(0 to "全部", 1 to "积分", 2 to "经验").forEach { (type, label) ->
                    SelectChip(label, selectedAssetType.intValue == type) { selectedAssetType.intValue = type }
                }
            }
        }
        if (list.isEmpty() && loaded.value) item(key = "empty") { BbsScreenUi.InlineEmptyState("还没有成长记录") }
        val content = BbsGrowthItemContent(list)
        // Keys come from logId. Pages are deduped on the numeric form of that id before they reach
        // this list.
        items(list.size, key = { "log_" + list[it].logId }) { content(this, it) }
        footer(isLoadingMore.value, growthLogLoadingFooter)
    }
}

/** One entry of the points and experience ledger. */
@Composable
internal fun AssetLogCard(item: BbsAssetLogItem) {
    Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            // A blank remark falls back to the source type.
            Text(item.remark.ifBlank { item.sourceType }, fontSize = 14.sp)
            Text("${item.createTime}  ${item.beforeValue} → ${item.afterValue}", fontSize = 12.sp, color = textHint)
        }
        // Type 1 is labelled points, and every other type, 0 included, is labelled experience.
        val unit = if (item.assetType == 1) "积分" else "经验"
        // Zero and positive deltas get an explicit "+" and the first colour. Negative values
        // already carry "-" and get the second colour, e.g. delta -5 on type 1 shows "-5 积分".
        Text((if (item.delta >= 0) "+" else "") + "${item.delta} $unit", fontSize = 14.sp, fontWeight = FontWeight.SemiBold,
            color = if (item.delta >= 0) Color(0xFF2E9E5B) else Color(0xFFE5484D))
    }
}

/**
 * Appends the tail shared by all mine lists: an optional loading row, then the bottom item.
 */
private fun LazyListScope.footer(isLoadingMore: Boolean, loading: @Composable androidx.compose.foundation.lazy.LazyItemScope.() -> Unit) {
    // The loading row exists only while a page loads, and its fixed key lets it come and go
    // without disturbing other items.
    if (isLoadingMore) item(key = "footer_loading", content = loading)
    // Added unconditionally, so footer_space is always the last item of the list.
    item(key = "footer_space", content = mineListBottomSpace)
}

@Composable
internal fun MineFooterLoading() = BbsScreenUi.FooterLoading()

/** One post of my lists: title, excerpt, state and time, and one action (delete, un-collect). */
@Composable
internal fun MinePostCard(item: MinePostItem, timeText: String, onClick: () -> Unit, actionText: String?, onActionClick: () -> Unit) {
    Surface(onClick = onClick, shape = RoundedCornerShape(10.dp), tonalElevation = 1.dp, modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp)) {
        Column(Modifier.padding(12.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(item.title, fontSize = 16.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
                // Status 2 is the deleted state. Only then are the red "已删除" label and the status
                // reason shown.
                if (item.status == 2) Text("已删除", fontSize = 12.sp, color = Color(0xFFE5484D))
            }
            if (item.contentText.isNotBlank()) Text(item.contentText, fontSize = 14.sp, color = textSecondary, maxLines = 2, overflow = TextOverflow.Ellipsis)
            if (item.status == 2 && item.statusReason.isNotBlank()) Text(item.statusReason, fontSize = 12.sp, color = textHint)
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("$timeText  赞 ${item.likeCount}  回复 ${item.replyCount}  收藏 ${item.collectCount}", fontSize = 12.sp, color = textHint, modifier = Modifier.weight(1f))
                // When actionText is null there is no button, so onActionClick is never reached.
                if (actionText != null) TextButton(onClick = onActionClick) { Text(actionText, fontSize = 12.sp, color = MaterialTheme.colorScheme.primary) }
            }
        }
    }
}

@Composable
internal fun BbsHistoryCard(item: BbsHistoryItem, onClick: () -> Unit) {
    Surface(onClick = onClick, shape = RoundedCornerShape(10.dp), tonalElevation = 1.dp, modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp)) {
        Column(Modifier.padding(12.dp)) {
            Text(item.title, fontSize = 16.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text("${item.author.nickname}  浏览于 ${item.viewTime}", fontSize = 12.sp, color = textHint)
        }
    }
}
