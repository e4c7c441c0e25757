/*
 * Builds the V2 home screen as a two-page pager that only the title row can switch. The discovery
 * page, driven by ParseViewModel, shows search suggestions first, then per-source results, then an
 * idle list of continue reading, hot searches and feed sections. The ranking page, driven by
 * RankingV2ViewModel, nests a category tab row, a scrollable row of that category's list types,
 * and a swipeable pager whose pages each read their own list state by key. Row and card
 * composables at the end render single ranking entries and search results in the V2 colours.
 */
package com.example.hutaoappv1.ui.v2.home

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AssistChip
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.ScrollableTabRow
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import com.example.hutaoappv1.data.model.HomeHotSearchStore
import com.example.hutaoappv1.data.model.RankingDisplayItem
import com.example.hutaoappv1.data.model.SearchSource
import com.example.hutaoappv1.data.model.UnifiedSearchItem
import com.example.hutaoappv1.ui.screens.ContinueReadingCard
import com.example.hutaoappv1.ui.screens.HomeSearchBar
import com.example.hutaoappv1.ui.screens.OpenBookOrReader
import com.example.hutaoappv1.ui.screens.ParseItemContent
import com.example.hutaoappv1.ui.screens.ParseNavigationEffect
import com.example.hutaoappv1.ui.screens.ParseViewModel
import com.example.hutaoappv1.ui.screens.SourceResults
import com.example.hutaoappv1.ui.theme.LocalAppColors
import kotlinx.coroutines.launch

/**
 * The V2 home: a pager of two pages, discovery (search, hot searches, the book-circle feed,
 * continue reading) and the rankings of [RankingV2ViewModel] (short and long lists and their
 * sub-lists).
 */
@Composable
fun HomeV2Screen(
    onSelect: (Int, Int, String) -> Unit,
    onIdChanged: (Long) -> Unit,
    onRefresh: () -> Unit,
    onOpen: () -> Unit,
    onDelete: (Long) -> Unit,
    parseModel: ParseViewModel
) {
    val colors = rememberHomeV2Colors()
    // viewModel() scopes the ranking model to the nearest ViewModelStoreOwner, so its lists
    // survive recomposition and page switches.
    val rankingModel: RankingV2ViewModel = viewModel()
    // The page count is fixed at two: page 0 is discovery and page 1 is rankings.
    val pagerState = rememberPagerState { 2 }
    val scope = rememberCoroutineScope()
    ParseNavigationEffect(parseModel, onSelect, onIdChanged)
    // The hot searches, the feed and the search history are refreshed each time the screen resumes.
    val lifecycleOwner = LocalLifecycleOwner.current
    // Keyed on the lifecycle owner, so a new owner re-runs the effect and registers a fresh
    // observer.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                parseModel.loadHotSearchesIfNeeded()
                parseModel.reloadSearchHistory()
                parseModel.refreshHomeBbsFeedPreferCache()
            }
        }
        // Adding an observer to a lifecycle that is already resumed delivers ON_RESUME straight
        // away, so the first load also happens when the screen is entered.
        lifecycleOwner.lifecycle.addObserver(observer)
        LifecycleObserverDisposable(lifecycleOwner, observer)
    }
    Column(
        Modifier.fillMaxSize().background(
            Brush.verticalGradient(listOf(colors.backgroundTop, colors.backgroundUpperMiddle, colors.backgroundLowerMiddle, colors.backgroundBottom))
        )
    ) {
        Row(Modifier.padding(horizontal = 16.dp, vertical = 8.dp)) {
            // Each title's index is its pager page number, and the active title is drawn larger.
            listOf("发现", "排行").forEachIndexed { index, title ->
                val active = pagerState.currentPage == index
                Text(
                    title,
                    color = if (active) colors.topActiveText else colors.topInactiveText,
                    fontSize = if (active) 22.sp else 18.sp,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.padding(end = 16.dp).clickable { scope.launch { scrollHomePagerToPage(pagerState, index) } }
                )
            }
        }
        // userScrollEnabled is false, so pages change only through the title taps above, and
        // horizontal swipes are left to the inner ranking pager.
        HorizontalPager(state = pagerState, modifier = Modifier.fillMaxSize(), userScrollEnabled = false) { page ->
            if (page == 0) {
                DiscoverPage(colors, parseModel, onSelect, onRefresh, onOpen, onDelete)
            } else {
                RankingPage(colors, rankingModel, onSelect, onIdChanged)
            }
        }
    }
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun DiscoverPage(
    colors: HomeV2Colors,
    parseModel: ParseViewModel,
    onSelect: (Int, Int, String) -> Unit,
    onRefresh: () -> Unit,
    onOpen: () -> Unit,
    onDelete: (Long) -> Unit
) {
    val focusManager = LocalFocusManager.current
    val appColors = LocalAppColors.current
    Column(
        Modifier.fillMaxSize().padding(horizontal = 16.dp)
            .background(colors.cardBackground, RoundedCornerShape(16.dp)).padding(horizontal = 8.dp)
    ) {
        HomeSearchBar(parseModel, onOpen, onRefresh)
        // Results show when source tabs are on, or when the ZHIHU source already has items even
        // with tabs off; a missing ZHIHU state counts as having no items.
        val showResults = parseModel.showSourceTabs || parseModel.sourceStates[SearchSource.ZHIHU]?.items?.isNotEmpty() == true
        // Suggestions take priority over results, and results over the idle list, so non-empty
        // suggestions hide any results already loaded.
        when {
            parseModel.suggestions.isNotEmpty() -> LazyColumn(Modifier.fillMaxSize()) {
                items(parseModel.suggestions.size) { ParseItemContent(it, parseModel.suggestions, focusManager, parseModel, appColors) }
            }
            // For each list and state, the results lambda builds one content function, which the
            // LazyColumn then calls for each index.
            showResults -> SourceResults(parseModel, onRefresh) { items: List<UnifiedSearchItem>, state ->
                val content = parseItemContent(items, colors, parseModel, focusManager, state)
                LazyColumn(Modifier.fillMaxSize()) {
                    items(items.size) { content(it) }
                }
            }
            else -> LazyColumn(Modifier.fillMaxSize()) {
                item { ContinueReadingCard(onSelect) }
                item { HotSearches(colors, parseModel) }
                val feed = parseModel.homeBbsFeed
                // A feed section appears only when the feed has loaded, the section is enabled and
                // it has entries; a blank section title falls back to a default.
                if (feed != null && feed.noticeSection.enabled && feed.notices.isNotEmpty()) {
                    item { SectionTitle(colors, feed.noticeSection.title.ifBlank { "公告" }) }
                    items(feed.notices.size) { i ->
                        val notice = feed.notices[i]
                        // Notices pass an empty intro, so FeedRow draws only their title.
                        FeedRow(colors, notice.title, "") { onDelete(notice.postId) }
                    }
                }
                if (feed != null && feed.hotPostSection.enabled && feed.hotPosts.isNotEmpty()) {
                    item { SectionTitle(colors, feed.hotPostSection.title.ifBlank { "热帖" }) }
                    items(feed.hotPosts.size) { i ->
                        val post = feed.hotPosts[i]
                        FeedRow(colors, post.title, post.intro) { onDelete(post.postId) }
                    }
                }
            }
        }
    }
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun HotSearches(colors: HomeV2Colors, parseModel: ParseViewModel) {
    // Collected as state, so hiding hot searches in the store removes the section without a
    // reload.
    val visible by HomeHotSearchStore.visible.collectAsState()
    // When hot searches are hidden or empty, nothing is drawn, not even the section title.
    if (!visible || parseModel.hotSearches.isEmpty()) return
    Column {
        SectionTitle(colors, "热门搜索")
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            parseModel.hotSearches.forEach { keyword ->
                AssistChip(onClick = { parseModel.selectHotSearch(keyword) }, label = { Text(keyword, color = colors.primaryText) })
            }
        }
    }
}

@Composable
private fun SectionTitle(colors: HomeV2Colors, title: String) {
    Text(title, color = colors.primaryText, fontWeight = FontWeight.Bold, fontSize = 16.sp, modifier = Modifier.padding(top = 12.dp, bottom = 4.dp))
}

@Composable
private fun FeedRow(colors: HomeV2Colors, title: String, intro: String, onClick: () -> Unit) {
    Column(Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 8.dp)) {
        Text(title, color = colors.primaryText, fontSize = 15.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        // A blank intro drops the second line, so notice rows stay one line tall.
        if (intro.isNotBlank()) Text(intro, color = colors.secondaryText, fontSize = 12.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
    }
}

@Composable
private fun RankingPage(
    colors: HomeV2Colors,
    viewModel: RankingV2ViewModel,
    onSelect: (Int, Int, String) -> Unit,
    onIdChanged: (Long) -> Unit
) {
    // The chosen category is held here rather than in the view model, so it resets to SHORT
    // whenever the ranking page leaves the composition.
    val categoryState = remember { mutableStateOf(RankingV2ViewModel.RankCategory.SHORT) }
    val category = categoryState.value
    val types = viewModel.typesFor(category)
    // The page count lambda reads types, so switching to a category with a different number of
    // list types resizes the pager.
    val pagerState = rememberPagerState { types.size }
    val scope = rememberCoroutineScope()
    // Keyed on category and current page, so every switch calls loadFirstRankPage for the list now
    // shown; a page index beyond the new category's types loads nothing.
    LaunchedEffect(category, pagerState.currentPage) {
        types.getOrNull(pagerState.currentPage)?.let { loadFirstRankPage(viewModel, it, categoryState) }
    }
    // Remembered for each pair of callbacks, so the handler keeps its identity across
    // recompositions. The Long ids are narrowed with toInt for onSelect, which keeps only their
    // low 32 bits.
    val open = remember(onSelect, onIdChanged) {
        OpenBookOrReader({ bookId, articleId, title -> onSelect(bookId.toInt(), articleId.toInt(), title) }, onIdChanged)
    }
    // A null item is ignored, and a missing articleId is passed as 0.
    val onItemClick: (RankingDisplayItem?) -> Unit = remember(open) {
        { item -> if (item != null) open(item.bookId, item.articleId ?: 0L, item.title) }
    }
    Column(Modifier.fillMaxSize()) {
        // The category tabs use the enum ordinal as their index, so tab order follows the order of
        // entries. A tap also sends the list pager back to page 0.
        TabRow(selectedTabIndex = category.ordinal) {
            RankingV2ViewModel.RankCategory.entries.forEach { c ->
                Tab(selected = c == category, onClick = {
                    categoryState.value = c
                    scope.launch { scrollRankingPagerToPage(pagerState, 0) }
                }, text = { Text(c.title) })
            }
        }
        // The index is capped at the last type, so a page left over from a longer category cannot
        // point past the tab count.
        ScrollableTabRow(selectedTabIndex = pagerState.currentPage.coerceAtMost(types.lastIndex), edgePadding = 0.dp) {
            types.forEachIndexed { index, option ->
                Tab(selected = index == pagerState.currentPage, onClick = {
                    scope.launch { scrollRankingPagerToPage(pagerState, index) }
                }, text = { Text(option.title) })
            }
        }
        // Swiping is enabled here, and a page whose index has no type draws nothing.
        HorizontalPager(state = pagerState, modifier = Modifier.fillMaxSize()) { page ->
            val option = types.getOrNull(page) ?: return@HorizontalPager
            // Each page reads the state for its own category and type key, so lists keep their
            // items and loading flags separate.
            val state = viewModel.stateFor(viewModel.keyFor(category, option.key))
            Column(Modifier.fillMaxSize()) {
                // The bar shows for both first loads and refreshes, and retry refreshes only this
                // page's list.
                if (state.isLoading || state.isRefreshing) LinearProgressIndicator(Modifier.fillMaxWidth())
                if (state.showRefreshToast) Text("已刷新", color = colors.secondaryText, fontSize = 12.sp)
                state.errorMsg?.let { msg ->
                    Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.padding(horizontal = 16.dp)) {
                        Text(msg, color = colors.secondaryText, modifier = Modifier.weight(1f))
                        TextButton(onClick = { viewModel.refresh(category, option.key) }) { Text("重试") }
                    }
                }
                // The last argument loads more of this same list.
                val content = RankingListItemContent(state.items, colors, onItemClick, state) { viewModel.loadMore(category, option.key) }
                LazyColumn(Modifier.fillMaxSize()) {
                    items(state.items.size) { content(this, it) }
                    // The loading-more footer is one extra item after the rows.
                    if (state.isLoadingMore) item { Text("加载中…", color = colors.tertiaryText, modifier = Modifier.padding(12.dp)) }
                }
            }
        }
    }
}

/** One row of a V2 ranking list: the position, the title, the author or intro, and a read mark. */
@Composable
internal fun RankingRowV2(colors: HomeV2Colors, item: RankingDisplayItem, onClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Positions 1 to 3 get the highlight colour, and a fixed 40dp column keeps titles aligned
        // whether the number has one digit or three.
        Text("${item.rankPosition}", color = if (item.rankPosition <= 3) colors.highlight else colors.tertiaryText,
            fontWeight = FontWeight.Bold, fontSize = 18.sp, modifier = Modifier.width(40.dp))
        Column(Modifier.weight(1f)) {
            Text(item.title, color = colors.primaryText, fontSize = 15.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // The author is shown when present, otherwise the intro; the line is dropped when that
            // text is blank.
            val sub = item.authorName ?: item.intro
            if (sub.isNotBlank()) Text(sub, color = colors.secondaryText, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        // The read mark shows only when hasRead is exactly 1.
        if (item.hasRead == 1) {
            Spacer(Modifier.width(8.dp))
            Text("读过", color = colors.tertiaryText, fontSize = 11.sp)
        }
    }
}

/** One V2 search result card; while it parses, the card says so. */
@Composable
internal fun ParseResultCardV2(colors: HomeV2Colors, item: UnifiedSearchItem, isParsing: Boolean, onClick: () -> Unit) {
    // Clicks are off while the card is parsing.
    Column(
        Modifier.fillMaxWidth().padding(vertical = 4.dp)
            .background(colors.glassFill, RoundedCornerShape(12.dp))
            .clickable(enabled = !isParsing, onClick = onClick).padding(12.dp)
    ) {
        // Only em open and close tags are stripped from the title, so "<em>Foo</em> bar" becomes
        // "Foo bar"; any other markup stays.
        Text(item.title.replace(Regex("</?em>"), ""), color = colors.primaryText, fontSize = 15.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        // Blank fields are dropped before joining, so the line never shows empty separators, and
        // it is left out when every field is blank.
        val meta = listOf(item.author, item.category, item.status, item.wordCount, item.score).filter { it.isNotBlank() }
        if (meta.isNotEmpty()) Text(meta.joinToString(" · "), color = colors.secondaryText, fontSize = 12.sp)
        if (item.intro.isNotBlank()) Text(item.intro, color = colors.tertiaryText, fontSize = 12.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
        if (isParsing) Text("解析中…", color = colors.actionPurpleDeep, fontSize = 12.sp)
    }
}
