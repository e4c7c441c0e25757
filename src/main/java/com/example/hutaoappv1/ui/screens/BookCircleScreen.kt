/*
 * Builds the book-circle home (board grid plus the all-posts feed) and the single-board page,
 * along with the list pieces they share. Each screen seeds its remembered states from
 * BookCircleUiStateCache and hands them to a disposable effect when it leaves composition. Bumping
 * a refresh token, or changing sort or channel, reloads page 1. LoadMoreOnScrollEnd appends
 * further pages and skips posts already listed. Likes are applied optimistically and then sent to
 * BookCirclePostSyncStore. Every list replays that store's events through
 * applyBookCircleSyncEvents, which tracks its place with lastSyncEventId.
 */
package com.example.hutaoappv1.ui.screens

import android.content.Context
import android.widget.Toast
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
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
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
import com.example.hutaoappv1.LoginRoute
import com.example.hutaoappv1.PostDetailRoute
import com.example.hutaoappv1.data.model.UserSession
import com.example.hutaoappv1.ui.theme.textHint
import com.example.hutaoappv1.ui.theme.textSecondary
import com.google.gson.Gson
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** One moderator of a board, as bbs_mod_list.php lists it. */
internal data class BbsModeratorItem(
    val uid: String,
    val nickname: String,
    val avatar: String,
    val role: Int,
    val roleName: String,
    val isGlobal: Boolean,
    val appointTime: String
)

/** The sort types of bbs_post_list.php, with their labels. */
internal val bookCircleSortTypes = listOf("latest" to "最新", "hot" to "最热")

/** The book circle's board page, opened from a board card of the home. */
internal data class BookCircleCategoryRoute(val parentCateId: Int, val name: String) : AppRoute {
    /**
     * The board page's publish button opens the form with this board preselected. The moderation
     * page gets the board's id and name.
     */
    @Composable
    override fun Content(nav: AppNavigator) = BookCircleCategoryScreen(
        parentCateId = parentCateId,
        categoryName = name,
        onBack = { nav.pop() },
        onNavigateToPostDetail = { nav.push(PostDetailRoute(it)) },
        onNavigateToLogin = { nav.push(LoginRoute) },
        onOpenUserProfile = { uid -> nav.push(BbsUserProfileRoute(uid)) },
        onNavigateToPublish = { nav.push(BookCirclePublishRoute(parentCateId = parentCateId)) },
        onNavigateToModeration = { nav.push(BbsModerationRoute(parentCateId, name)) }
    )
}

/** The book circle's tab body, with its navigation joined to the app's route stack. */
@Composable
fun BookCircleTab(nav: AppNavigator) = BookCircleScreen(
    onNavigateToCategory = { id, name -> nav.push(BookCircleCategoryRoute(id, name)) },
    onNavigateToPostDetail = { nav.push(PostDetailRoute(it)) },
    onNavigateToLogin = { nav.push(LoginRoute) },
    onOpenUserProfile = { uid -> nav.push(BbsUserProfileRoute(uid.toString())) },
    onNavigateToPublish = {
        if (UserSession.isLoggedIn && UserSession.token.isNotBlank()) nav.push(BookCirclePublishRoute()) else nav.push(LoginRoute)
    },
    onNavigateToMine = {
        if (UserSession.isLoggedIn && UserSession.token.isNotBlank()) nav.push(BookCircleMineRoute) else nav.push(LoginRoute)
    }
)

/**
 * The book-circle home: the board grid, the all-posts feed with its sort, pull to refresh and paging.
 * Its loaded state and scroll position stay in BookCircleUiStateCache while the process lives.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun BookCircleScreen(
    onNavigateToCategory: (Int, String) -> Unit,
    onNavigateToPostDetail: (Long) -> Unit,
    onNavigateToLogin: () -> Unit,
    onOpenUserProfile: (Any?) -> Unit,
    onNavigateToPublish: () -> Unit,
    onNavigateToMine: () -> Unit
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Read once per screen instance. It is null on a first visit, and every state below then falls
    // back to disk caches or defaults.
    val cached = remember { BookCircleUiStateCache.home }
    val gson = remember { Gson() }
    val prefs = remember { context.getSharedPreferences("bbs_category_cache", Context.MODE_PRIVATE) }
    // Restores the scroll position saved for the home, or the top when nothing is cached.
    val listState = rememberLazyListState(cached?.firstVisibleItemIndex ?: 0, cached?.firstVisibleItemScrollOffset ?: 0)
    // The cached categories come first, then the category cache in prefs. The start-up effect
    // replaces them once the network answers.
    val categories = remember { mutableStateOf(cached?.categories ?: BbsScreenApi.loadCategoryCache(prefs, gson)) }
    val allPosts = remember { mutableStateOf(cached?.allPosts ?: emptyList()) }
    val sortType = remember { mutableStateOf(cached?.sortType ?: bookCircleSortTypes.first().first) }
    // Pages start at 1, so the next page to load is currentPage + 1.
    val currentPage = remember { mutableIntStateOf(cached?.currentPage ?: 1) }
    val totalPages = remember { mutableIntStateOf(cached?.totalPages ?: 1) }
    val topLevelError = remember { mutableStateOf(cached?.topLevelError) }
    val isRefreshing = remember { mutableStateOf(false) }
    val isLoadingMore = remember { mutableStateOf(false) }
    // Each increment restarts the reload effect below, as refreshAll does.
    val refreshToken = remember { mutableIntStateOf(0) }
    // The ids of posts whose like request is in flight. A further tap on one of them is ignored.
    val likingPostIds = remember { mutableStateOf(emptySet<Long>()) }
    // Starts at the cached value, else at the id of the newest event already in the store, else 0.
    val lastSyncEventId = remember { mutableStateOf(cached?.lastSyncEventId ?: BookCirclePostSyncStore.events.value.lastOrNull()?.id ?: 0L) }
    // True from the start when a cache exists, so the empty-feed item isn't shown before the first
    // load.
    val loaded = remember { mutableStateOf(cached != null) }
    // Separates the effect's first run, which may reuse the cache, from every later run, which
    // always fetches.
    val cacheChecked = remember { mutableStateOf(false) }

    // Keyed on Unit, so the states are handed to the home cache disposable once and released when
    // the screen leaves composition.
    DisposableEffect(Unit) {
        BookCircleHomeCacheDisposable(listState, categories, allPosts, sortType, currentPage, totalPages, topLevelError, lastSyncEventId)
    }

    // The first pass reuses a cached state; a refresh or a new sort loads page 1 again.
    LaunchedEffect(refreshToken.intValue, sortType.value) {
        // A feed saved empty (left before its first page came) is loaded again.
        val firstPass = !cacheChecked.value
        // Set before the early return below, so a refresh or a sort change after the first run
        // always fetches.
        cacheChecked.value = true
        // The cache is reused only when all of these hold: first run, a cached state, no refresh
        // yet, the same sort as when saved, and posts present.
        if (firstPass && loaded.value && refreshToken.intValue == 0 && cached?.sortType == sortType.value && allPosts.value.isNotEmpty()) {
            isRefreshing.value = false
            return@LaunchedEffect
        }
        // Refreshes the board list as well. A null result keeps the boards already shown.
        BbsScreenApi.fetchBbsCategories(prefs, gson, hasCache = categories.value.isNotEmpty())?.let { categories.value = it }
        // Two nulls ask for posts from every board, starting again at page 1.
        val result = BbsScreenApi.fetchBbsPosts(context, null, null, sortType.value, 1)
        if (result != null) {
            allPosts.value = result.list
            currentPage.intValue = 1
            totalPages.intValue = result.totalPages
            topLevelError.value = null
        } else if (allPosts.value.isEmpty()) {
            topLevelError.value = "加载失败，下拉重试"
        }
        // isRefreshing is cleared on every path, including a failed fetch, so the pull indicator
        // always stops.
        loaded.value = true
        isRefreshing.value = false
    }

    // Each new event list from the store restarts the effect on the next line.
    val events by BookCirclePostSyncStore.events.collectAsState()
    LaunchedEffect(events) { applyBookCircleSyncEvents(events, lastSyncEventId, allPosts) }

    // Asks for currentPage + 1. Posts already listed are dropped, so a post that moved across a
    // page boundary can't appear twice under the same key. The page count advances even if every
    // returned post was a duplicate.
    LoadMoreOnScrollEnd(listState, isLoadingMore, currentPage, totalPages) {
        scope.launch {
            isLoadingMore.value = true
            BbsScreenApi.fetchBbsPosts(context, null, null, sortType.value, currentPage.intValue + 1)?.let { result ->
                val known = allPosts.value.map { it.postId }.toSet()
                allPosts.value = allPosts.value + result.list.filterNot { it.postId in known }
                currentPage.intValue += 1
                totalPages.intValue = result.totalPages
            }
            // Cleared whether or not the fetch succeeded. A failed page leaves currentPage
            // unchanged, so it is asked for again.
            isLoadingMore.value = false
        }
    }

    // Keyed on the two state holders, which stay the same for the screen's life, so the action is
    // built once.
    val onRefresh = remember(isRefreshing, refreshToken) { BookCircleRefreshAction(isRefreshing, refreshToken) }
    Column(Modifier.fillMaxSize()) {
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text("书圈", fontSize = 20.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
            TextButton(onClick = onNavigateToMine) { Text("我的书圈") }
            Button(onClick = onNavigateToPublish, content = { ComposableSingletonsBookCircleScreenKt.lambda_63164713() })
        }
        PullToRefreshBox(isRefreshing = isRefreshing.value, onRefresh = onRefresh, modifier = Modifier.weight(1f)) {
            // Boards are laid out two per row; five boards give three rows, the last holding one
            // card.
            val rows = categories.value.chunked(2)
            val posts = allPosts.value
            LazyColumn(state = listState, modifier = Modifier.fillMaxSize()) {
                item(key = "boards_title") { SectionTitle("板块") }
                if (rows.isEmpty()) {
                    item(key = "boards_empty", content = ComposableSingletonsBookCircleScreenKt.lambda_1342840633)
                } else {
                    val rowContent = CategoryRowItemContent(rows, onNavigateToCategory)
                    // Rows are keyed by their index, as "row_0", "row_1" and so on.
                    items(rows.size, key = { "row_$it" }) { rowContent(this, it) }
                }
                item(key = "sort") {
                    // Tapping the current sort does nothing. A new sort restarts the reload effect
                    // at page 1.
                    SortBar(sortType.value) { if (sortType.value != it) sortType.value = it }
                }
                topLevelError.value?.let { error ->
                    item(key = "error") { BbsScreenUi.InlineEmptyState(error, Modifier.padding(horizontal = 16.dp)) }
                }
                // The empty message needs a finished load and no error, so it never shows beside
                // the error item or before the first fetch.
                if (posts.isEmpty() && loaded.value && topLevelError.value == null) {
                    item(key = "posts_empty", content = ComposableSingletonsBookCircleScreenKt.lambda_345197950)
                }
                val postContent = PostItemContent(posts, onNavigateToPostDetail, onNavigateToLogin, onOpenUserProfile, scope, context, likingPostIds, allPosts)
                // Posts are keyed by postId, which the load-more step keeps unique.
                items(posts.size, key = BookCircleScreenKeyLambda({ it.postId }, posts)) { postContent(this, it) }
                // The spinner takes priority. The end text appears only for a non-empty list once
                // currentPage has reached totalPages.
                if (isLoadingMore.value) {
                    item(key = "footer_loading", content = ComposableSingletonsBookCircleScreenKt.lambda_665468097)
                } else if (posts.isNotEmpty() && currentPage.intValue >= totalPages.intValue) {
                    item(key = "footer_end", content = ComposableSingletonsBookCircleScreenKt.lambda_1676134144)
                }
            }
        }
    }
}

/**
 * One board: its channel pills, the posts of the selected channel (0 = all), the moderators and the
 * rules. Its state stays in BookCircleUiStateCache.categories under the board id.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun BookCircleCategoryScreen(
    parentCateId: Int,
    categoryName: String,
    onBack: () -> Unit,
    onNavigateToPostDetail: (postId: Long) -> Unit,
    onNavigateToLogin: () -> Unit,
    onOpenUserProfile: (uid: String) -> Unit,
    onNavigateToPublish: () -> Unit,
    onNavigateToModeration: () -> Unit = {}
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val gson = remember { Gson() }
    // Each board keeps its own cached state, looked up by parentCateId.
    val cached = remember { BookCircleUiStateCache.categories[parentCateId] }
    // Channel lists are cached per board, in prefs obtained for this parentCateId.
    val channelPrefs = remember { BbsScreenApi.channelPrefs(context, parentCateId) }
    val listState = rememberLazyListState(cached?.firstVisibleItemIndex ?: 0, cached?.firstVisibleItemScrollOffset ?: 0)
    val channels = remember { mutableStateOf(cached?.channels ?: BbsScreenApi.loadCategoryCache(channelPrefs, gson)) }
    val posts = remember { mutableStateOf(cached?.posts ?: emptyList()) }
    // Channel 0 is the "all" pill and shows the posts of the whole board.
    val selectedCateId = remember { mutableIntStateOf(cached?.selectedCateId ?: 0) }
    val sortType = remember { mutableStateOf(cached?.sortType ?: bookCircleSortTypes.first().first) }
    val currentPage = remember { mutableIntStateOf(cached?.currentPage ?: 1) }
    val totalPages = remember { mutableIntStateOf(cached?.totalPages ?: 1) }
    val topLevelError = remember { mutableStateOf(cached?.topLevelError) }
    val moderators = remember { mutableStateOf(cached?.moderators ?: emptyList()) }
    val rulesData = remember { mutableStateOf(cached?.rulesData) }
    // Starts from the cached icon url, else from the icon BbsModerationApi has stored for this
    // board.
    val categoryIconUrl = remember { mutableStateOf(cached?.categoryIconUrl ?: BbsModerationApi.loadCategoryIcon(context, parentCateId)) }
    val isRefreshing = remember { mutableStateOf(false) }
    val isLoadingMore = remember { mutableStateOf(false) }
    val refreshToken = remember { mutableIntStateOf(0) }
    val likingPostIds = remember { mutableStateOf(emptySet<Long>()) }
    val lastSyncEventId = remember { mutableStateOf(cached?.lastSyncEventId ?: BookCirclePostSyncStore.events.value.lastOrNull()?.id ?: 0L) }
    val loaded = remember { mutableStateOf(cached != null) }
    val showRules = remember { mutableStateOf(false) }
    val cacheChecked = remember { mutableStateOf(false) }

    // Keyed on the board id, so its states are handed to the board cache under that id.
    DisposableEffect(parentCateId) {
        BookCircleCategoryDisposable(
            parentCateId, listState, channels, posts, selectedCateId, sortType, currentPage, totalPages,
            topLevelError, moderators, rulesData, categoryIconUrl, lastSyncEventId
        )
    }

    // Loads the board's channels, moderators and rules. This is skipped on the first run when a
    // cache exists and nothing has been refreshed. Each null result keeps the old value.
    LaunchedEffect(refreshToken.intValue) {
        if (loaded.value && refreshToken.intValue == 0) return@LaunchedEffect
        BbsScreenApi.fetchBbsChannels(channelPrefs, gson, parentCateId, hasCache = channels.value.isNotEmpty())?.let { channels.value = it }
        BbsScreenApi.fetchBbsModerators(context, parentCateId)?.let { moderators.value = it }
        BbsScreenApi.fetchBbsRules(context, parentCateId)?.let { rulesData.value = it }
    }

    // Reloads page 1 on a refresh, a channel change or a sort change. This effect, not the one
    // above, clears isRefreshing.
    LaunchedEffect(refreshToken.intValue, selectedCateId.intValue, sortType.value) {
        val firstPass = !cacheChecked.value
        cacheChecked.value = true
        // Besides the home's conditions, the cached state must also have been saved with the same
        // channel. `cached` is known to be non-null here because loaded is true only when it was.
        if (firstPass && loaded.value && refreshToken.intValue == 0 && cached?.selectedCateId == selectedCateId.intValue && cached.sortType == sortType.value && posts.value.isNotEmpty()) {
            return@LaunchedEffect
        }
        // Asks for this board, narrowed to the selected channel (0 = all), always starting again
        // at page 1.
        val result = BbsScreenApi.fetchBbsPosts(context, parentCateId, selectedCateId.intValue, sortType.value, 1)
        if (result != null) {
            posts.value = result.list
            currentPage.intValue = 1
            totalPages.intValue = result.totalPages
            topLevelError.value = null
        } else if (posts.value.isEmpty()) {
            topLevelError.value = "加载失败，下拉重试"
        }
        loaded.value = true
        isRefreshing.value = false
    }

    val events by BookCirclePostSyncStore.events.collectAsState()
    LaunchedEffect(events) { applyBookCircleSyncEvents(events, lastSyncEventId, posts) }

    LoadMoreOnScrollEnd(listState, isLoadingMore, currentPage, totalPages) {
        scope.launch {
            isLoadingMore.value = true
            // Same paging as the home: the next page of this board and channel, skipping posts
            // already listed.
            BbsScreenApi.fetchBbsPosts(context, parentCateId, selectedCateId.intValue, sortType.value, currentPage.intValue + 1)?.let { result ->
                val known = posts.value.map { it.postId }.toSet()
                posts.value = posts.value + result.list.filterNot { it.postId in known }
                currentPage.intValue += 1
                totalPages.intValue = result.totalPages
            }
            isLoadingMore.value = false
        }
    }

    val onRefresh = remember(isRefreshing, refreshToken) { BookCircleRefreshAction(isRefreshing, refreshToken) }
    Column(Modifier.fillMaxSize()) {
        Row(Modifier.fillMaxWidth().padding(end = 12.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回") }
            LetterIcon(categoryName, categoryIconUrl.value, 28)
            Spacer(Modifier.width(8.dp))
            Text(categoryName, fontSize = 18.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
            TextButton(onClick = { showRules.value = !showRules.value }) { Text("版规") }
            // Shown only when the logged-in uid is among the moderators. The blank check keeps an
            // empty uid from matching an empty session uid.
            if (moderators.value.any { it.uid == UserSession.userInfo.uid && it.uid.isNotBlank() }) TextButton(onClick = onNavigateToModeration) { Text("版务") }
            Button(onClick = onNavigateToPublish, content = { ComposableSingletonsBookCircleScreenKt.lambda_63164713() })
        }
        if (moderators.value.isNotEmpty()) {
            Text(
                "版主：" + moderators.value.joinToString("、") { it.nickname.ifBlank { it.uid } + if (it.roleName.isNotBlank()) "(${it.roleName})" else "" },
                fontSize = 12.sp, color = textSecondary, modifier = Modifier.padding(horizontal = 16.dp)
            )
        }
        if (showRules.value) {
            val rules = rulesData.value
            Surface(color = MaterialTheme.colorScheme.surfaceVariant, shape = RoundedCornerShape(8.dp), modifier = Modifier.fillMaxWidth().padding(12.dp)) {
                Column(Modifier.padding(12.dp)) {
                    Text("版规", fontWeight = FontWeight.SemiBold)
                    // A missing rules object and blank rules text both show the placeholder.
                    Text(rules?.rules?.ifBlank { null } ?: "暂无版规", fontSize = 14.sp)
                    // The updater line needs a non-blank update time.
                    if (rules != null && rules.updateTime.isNotBlank()) {
                        Text("${rules.updateNickname} 更新于 ${rules.updateTime}", fontSize = 12.sp, color = textHint)
                    }
                }
            }
        }
        // A fixed "all" pill with id 0 comes before the board's channels, matching the
        // selectedCateId default.
        val pills = listOf(BbsCategoryItem(0, "全部", "", -1)) + channels.value
        LazyRow(contentPadding = androidx.compose.foundation.layout.PaddingValues(horizontal = 12.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            val pill = BookCircleCategoryItemContent(pills, selectedCateId)
            items(pills.size, key = { pills[it].cateId }) { pill(this, it) }
        }
        // The sort bar sits outside the list, so it stays in place while the posts scroll.
        SortBar(sortType.value) { if (sortType.value != it) sortType.value = it }
        PullToRefreshBox(isRefreshing = isRefreshing.value, onRefresh = onRefresh, modifier = Modifier.weight(1f)) {
            val list = posts.value
            LazyColumn(state = listState, modifier = Modifier.fillMaxSize()) {
                topLevelError.value?.let { error ->
                    item(key = "error") { BbsScreenUi.InlineEmptyState(error, Modifier.padding(horizontal = 16.dp)) }
                }
                // The empty item shows only after a load has finished and when there is no error.
                if (list.isEmpty() && loaded.value && topLevelError.value == null) {
                    item(key = "empty", content = ComposableSingletonsBookCircleScreenKt.lambda_1563978794)
                }
                val postContent = BookCircleCategoryPostItemContent(list, onNavigateToPostDetail, onNavigateToLogin, onOpenUserProfile, scope, context, likingPostIds, posts)
                // Keyed by postId, the same as the home feed.
                items(list.size, key = BookCircleScreenKeyLambda({ it.postId }, list)) { postContent(this, it) }
                if (isLoadingMore.value) {
                    item(key = "footer_loading", content = ComposableSingletonsBookCircleScreenKt.lambda_1135577197)
                } else if (list.isNotEmpty() && currentPage.intValue >= totalPages.intValue) {
                    item(key = "footer_end", content = ComposableSingletonsBookCircleScreenKt.lambda_903908686)
                }
            }
        }
    }
}

/** Calls [loadMore] once the last item shows and another page remains. */
@Composable
internal fun LoadMoreOnScrollEnd(
    listState: LazyListState,
    isLoadingMore: MutableState<Boolean>,
    currentPage: MutableIntState,
    totalPages: MutableIntState,
    loadMore: () -> Unit
) {
    // True when the last visible item is within the final two of the list. With 20 items, index 18
    // or 19 counts. Footer items are counted too. An empty list is never at the end.
    val atEnd by remember(listState) {
        derivedStateOf {
            val info = listState.layoutInfo
            info.totalItemsCount > 0 && (info.visibleItemsInfo.lastOrNull()?.index ?: 0) >= info.totalItemsCount - 2
        }
    }
    // Keyed on the page numbers as well, so after a page arrives while the list is still at its
    // end, the next page is asked for. The isLoadingMore check stops overlapping calls.
    LaunchedEffect(atEnd, currentPage.intValue, totalPages.intValue) {
        if (atEnd && !isLoadingMore.value && currentPage.intValue < totalPages.intValue) loadMore()
    }
}

/** Starts a full refresh: the screens reload page 1 whenever refreshToken changes. */
internal fun refreshAll(isRefreshing: MutableState<Boolean>, refreshToken: MutableIntState) {
    // Turns on the pull indicator right away. The token change restarts the screens' reload
    // effects, which clear the indicator again.
    isRefreshing.value = true
    refreshToken.intValue++
}

/**
 * A plain read of the in-flight like set.
 */
internal fun likingPostIdsOf(state: MutableState<Set<Long>>): Set<Long> = state.value

/**
 * Likes or unlikes a post of a list: optimistic, then the server's count and state (or the old
 * post when the call fails); the change goes to BookCirclePostSyncStore for the other screens.
 */
internal fun togglePostLike(
    item: BbsPostItem,
    onNavigateToLogin: () -> Unit,
    scope: CoroutineScope,
    likingPostIds: MutableState<Set<Long>>,
    allPosts: MutableState<List<BbsPostItem>>,
    context: Context
) {
    // A logged-out user, or one with a blank token, is sent to login and nothing changes.
    if (!UserSession.isLoggedIn || UserSession.token.isBlank()) {
        onNavigateToLogin()
        return
    }
    // One request per post at a time. Taps during a request are ignored.
    if (item.postId in likingPostIds.value) return
    // The list's copy is preferred because it holds the latest like state. The snapshot is also
    // what a failed call restores.
    val current = allPosts.value.firstOrNull { it.postId == item.postId } ?: item
    val shouldLike = !current.isLiked
    likingPostIds.value = likingPostIds.value + item.postId
    allPosts.value = allPosts.value.map {
        // Optimistic update: the count moves by one, floored at 0. For example, a count of 3 on an
        // unliked post becomes 4, and unliking a post showing 0 stays at 0.
        if (it.postId == item.postId) it.copy(isLiked = shouldLike, likeCount = (it.likeCount + if (shouldLike) 1 else -1).coerceAtLeast(0)) else it
    }
    scope.launch {
        val result = BbsScreenApi.togglePostLikeAction(context, item.postId, shouldLike)
        // The server's state and count replace the guess. On failure the whole snapshot comes
        // back, so the post matches what it was before the tap.
        allPosts.value = allPosts.value.map {
            if (it.postId != item.postId) it
            else result?.let { like -> it.copy(isLiked = like.isLiked, likeCount = like.likeCount) } ?: current
        }
        // Only a confirmed change is sent to the store, so other screens never see a guess that
        // failed.
        if (result != null) BookCirclePostSyncStore.emit(postId = item.postId, likeCount = result.likeCount, isLiked = result.isLiked)
        // Removed last, after the list already shows the final state.
        likingPostIds.value = likingPostIds.value - item.postId
    }
}

/** A post of a list with the fields a sync event carries replaced. */
internal fun applySyncEvent(post: BbsPostItem, event: BookCirclePostSyncEvent): BbsPostItem {
    // Events for another post leave it untouched. In the copy below, each null event field keeps
    // the post's own value.
    if (post.postId != event.postId) return post
    return post.copy(
        title = event.title ?: post.title,
        contentText = event.contentText ?: post.contentText,
        coverUrl = event.coverUrl ?: post.coverUrl,
        tags = event.tagNames?.mapIndexed { i, name -> BbsTagItem(post.tags.getOrNull(i)?.id ?: 0, name) } ?: post.tags,
        updateTime = event.updatedTime ?: post.updateTime,
        likeCount = event.likeCount ?: post.likeCount,
        isLiked = event.isLiked ?: post.isLiked,
        collectCount = event.collectCount ?: post.collectCount,
        isCollected = event.isCollected ?: post.isCollected,
        isTop = event.isTop ?: post.isTop,
        isEssence = event.isEssence ?: post.isEssence,
        replyCount = (post.replyCount + event.replyCountDelta).coerceAtLeast(0)
    )
}

/** The inline states and footers the book-circle lists share. */
internal object BbsScreenUi {
    /**
     * A centred hint line, used for errors and empty lists.
     */
    @Composable
    fun InlineEmptyState(text: String, modifier: Modifier = Modifier) {
        Box(modifier.fillMaxWidth().padding(vertical = 32.dp), contentAlignment = Alignment.Center) {
            Text(text, color = textHint, fontSize = 14.sp)
        }
    }

    @Composable
    fun FooterLoading() {
        Box(Modifier.fillMaxWidth().padding(16.dp), contentAlignment = Alignment.Center) {
            CircularProgressIndicator(Modifier.size(22.dp), strokeWidth = 2.dp)
        }
    }

    @Composable
    fun FooterEndText() {
        Box(Modifier.fillMaxWidth().padding(16.dp), contentAlignment = Alignment.Center) {
            Text("没有更多了", color = textHint, fontSize = 12.sp)
        }
    }
}

@Composable
internal fun SectionTitle(text: String) {
    Text(text, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp))
}

@Composable
internal fun SortBar(sortType: String, onSelect: (String) -> Unit) {
    Row(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 6.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // One pill per sort type; a pill is selected when its key equals sortType.
        bookCircleSortTypes.forEach { (type, label) -> FilterPill(label = label, selected = sortType == type, onClick = { onSelect(type) }) }
    }
}

/** A selectable pill (channels, sorts). */
@Composable
internal fun FilterPill(label: String, selected: Boolean, onClick: () -> Unit) {
    // Colours follow selection: primary when selected, surface variant otherwise.
    Surface(
        onClick = onClick,
        selected = selected,
        shape = RoundedCornerShape(16.dp),
        color = if (selected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.surfaceVariant,
        contentColor = if (selected) MaterialTheme.colorScheme.onPrimary else MaterialTheme.colorScheme.onSurfaceVariant
    ) {
        Text(label, fontSize = 13.sp, modifier = Modifier.padding(horizontal = 14.dp, vertical = 6.dp))
    }
}

/** A round placeholder with the first letter of [name] (the icons are not loaded here). */
@Composable
internal fun LetterIcon(name: String, @Suppress("UNUSED_PARAMETER") url: String, sizeDp: Int) {
    Box(
        Modifier.size(sizeDp.dp).background(Color(0xFF5B8DEF), CircleShape),
        contentAlignment = Alignment.Center
    ) {
        // Shows the first character of the name, with a font half the circle's size: 28 gives
        // 14sp. An empty name leaves the circle blank.
        Text(name.take(1), color = Color.White, fontSize = (sizeDp / 2).sp, fontWeight = FontWeight.Bold)
    }
}

/** One board card of the home grid. */
@Composable
internal fun CategoryCard(category: BbsCategoryItem, modifier: Modifier = Modifier, onClick: () -> Unit) {
    // The card is meant to be laid out in a two-card row of the home grid.
    Surface(onClick = onClick, shape = RoundedCornerShape(10.dp), color = MaterialTheme.colorScheme.surfaceVariant, modifier = modifier) {
        Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            LetterIcon(category.name, category.iconUrl, 32)
            Spacer(Modifier.width(10.dp))
            Text(category.name, fontSize = 15.sp, fontWeight = FontWeight.Medium, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
    }
}

/** One post of a list: author, title, excerpt, tags, counters and the like button. */
@Composable
internal fun PostCard(
    post: BbsPostItem,
    onClick: () -> Unit,
    onOpenUserProfile: (String) -> Unit,
    onLike: () -> Unit,
    isLiking: Boolean
) {
    Surface(onClick = onClick, modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp), shape = RoundedCornerShape(10.dp), tonalElevation = 1.dp) {
        Column(Modifier.padding(12.dp)) {
            // Only the author row opens the profile, using the author's uid. The rest of the card
            // runs onClick.
            Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.clickable { onOpenUserProfile(post.author.uid) }) {
                LetterIcon(post.author.nickname, post.author.avatar, 24)
                Spacer(Modifier.width(6.dp))
                Text(post.author.nickname, fontSize = 13.sp, color = textSecondary)
                Spacer(Modifier.width(8.dp))
                // The post's creation time, formatted relative to now by BbsScreenApi.
                Text(BbsScreenApi.formatListRelativeTime(post.createTime), fontSize = 12.sp, color = textHint)
            }
            Spacer(Modifier.height(6.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The top and essence badges sit before the title on the same row.
                if (post.isTop) Badge("置顶")
                if (post.isEssence) Badge("精华")
                Text(post.title, fontSize = 16.sp, fontWeight = FontWeight.SemiBold, maxLines = 2, overflow = TextOverflow.Ellipsis)
            }
            if (post.contentText.isNotBlank()) {
                Text(post.contentText, fontSize = 14.sp, color = textSecondary, maxLines = 3, overflow = TextOverflow.Ellipsis)
            }
            if (post.tags.isNotEmpty()) {
                Text(post.tags.joinToString(" ") { "#${it.name}" }, fontSize = 12.sp, color = MaterialTheme.colorScheme.primary)
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("浏览 ${post.viewCount}  回复 ${post.replyCount}", fontSize = 12.sp, color = textHint, modifier = Modifier.weight(1f))
                // Disabled while this post's like request is in flight. Icon, label and tint
                // follow isLiked.
                IconButton(onClick = onLike, enabled = !isLiking) {
                    Icon(
                        if (post.isLiked) Icons.Filled.Favorite else Icons.Filled.FavoriteBorder,
                        contentDescription = if (post.isLiked) "取消点赞" else "点赞",
                        tint = if (post.isLiked) Color(0xFFE5484D) else textHint
                    )
                }
                Text("${post.likeCount}", fontSize = 12.sp, color = textHint)
            }
        }
    }
}

@Composable
internal fun Badge(text: String) {
    Text(
        text,
        fontSize = 11.sp,
        color = Color.White,
        modifier = Modifier.padding(end = 6.dp).background(Color(0xFFE5484D), RoundedCornerShape(4.dp)).padding(horizontal = 4.dp, vertical = 1.dp)
    )
}

/**
 * A short toast with the given text.
 */
internal fun bbsToast(context: Context, text: String) = Toast.makeText(context, text, Toast.LENGTH_SHORT).show()
