/*
 * Builds the home screen from two view models. ParseViewModel drives the search field, the
 * history, the suggestions, the per-source results and the navigation a parse triggers, while
 * HomeViewModel supplies the ranking tabs and their lists. HomeScreen shows suggestions first,
 * else source results, else continue-reading, hot searches and rankings. ParseNavigationEffect
 * watches the parse result and calls consumeNavigation after each navigation. The composables read
 * view model properties directly and send each user action back as a view model call.
 */
package com.example.hutaoappv1.ui.screens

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
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.ScrollableTabRow
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.hutaoappv1.data.model.HomeHotSearchStore
import com.example.hutaoappv1.data.model.ParseResultType
import com.example.hutaoappv1.data.model.RankItem
import com.example.hutaoappv1.data.model.ReaderVersion
import com.example.hutaoappv1.data.model.ReaderVersionStore
import com.example.hutaoappv1.data.model.SearchSource
import com.example.hutaoappv1.data.model.UnifiedSearchItem
import com.example.hutaoappv1.ui.theme.LocalAppColors

/**
 * The classic home: the parse/search bar with suggestions and multi-source results, hot searches,
 * continue reading, and the ranking tabs of [HomeViewModel].
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun HomeScreen(
    onSelect: (Int, Int, String) -> Unit,
    onIdChanged: (Long) -> Unit,
    onRefresh: () -> Unit,
    onOpen: () -> Unit,
    homeModel: HomeViewModel,
    parseModel: ParseViewModel
) {
    val colors = LocalAppColors.current
    val focusManager = LocalFocusManager.current
    // Runs once per entry into the composition. It loads hot searches if needed, rereads the
    // history and calls selectCategory with the already selected index, the same call a tab tap
    // makes.
    LaunchedEffect(Unit) {
        parseModel.loadHotSearchesIfNeeded()
        parseModel.reloadSearchHistory()
        homeModel.selectCategory(homeModel.selectedCategoryIndex)
    }
    // Placed ahead of the layout, so a parse result navigates whichever branch below is shown.
    ParseNavigationEffect(parseModel, onSelect, onIdChanged)
    Column(Modifier.fillMaxSize().padding(horizontal = 16.dp)) {
        // onRefresh serves as the login action here and in SourceResults, so both 去登录 buttons call
        // it.
        HomeSearchBar(parseModel, onOpen, onRefresh)
        // Results stay visible while the ZHIHU source holds items, even when the source tabs are
        // hidden.
        val showResults = parseModel.showSourceTabs || parseModel.sourceStates[SearchSource.ZHIHU]?.items?.isNotEmpty() == true
        // The order matters: pending suggestions hide the results, and results hide the home
        // content.
        when {
            parseModel.suggestions.isNotEmpty() -> LazyColumn(Modifier.fillMaxSize()) {
                items(parseModel.suggestions.size) { ParseItemContent(it, parseModel.suggestions, focusManager, parseModel, colors) }
            }
            showResults -> SourceResults(parseModel, onRefresh) { items, state ->
                val content = ParseContentItemContent(items, parseModel, focusManager, state)
                LazyColumn(Modifier.fillMaxSize()) {
                    items(items.size) { content(this, it) }
                }
            }
            else -> {
                ContinueReadingCard(onSelect)
                // Hot searches need both the global visibility switch and a non-empty list.
                val hotVisible by HomeHotSearchStore.visible.collectAsState()
                if (hotVisible && parseModel.hotSearches.isNotEmpty()) {
                    Text("热门搜索", color = colors.textPrimary, fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 8.dp))
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        parseModel.hotSearches.forEach { keyword ->
                            AssistChip(onClick = { parseModel.selectHotSearch(keyword) }, label = { Text(keyword) })
                        }
                    }
                }
                RankingTabs(homeModel, onSelect)
            }
        }
    }
}

/** The search field, the scan button and the parse state under them. */
@Composable
internal fun HomeSearchBar(parseModel: ParseViewModel, onOpen: () -> Unit, onLogin: () -> Unit) {
    val colors = LocalAppColors.current
    val focusManager = LocalFocusManager.current
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The keyboard's search action and the 解析 button do the same thing: they clear focus,
        // which closes the keyboard, and then call submitSearch.
        OutlinedTextField(
            value = parseModel.searchQuery,
            onValueChange = parseModel::updateSearchQuery,
            placeholder = { Text("书名、ID 或链接") },
            singleLine = true,
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
            keyboardActions = KeyboardActions(onSearch = {
                focusManager.clearFocus()
                parseModel.submitSearch()
            }),
            modifier = Modifier.weight(1f)
        )
        IconButton(onClick = onOpen) { Icon(Icons.Filled.QrCodeScanner, contentDescription = "扫一扫") }
        Button(onClick = {
            focusManager.clearFocus()
            parseModel.submitSearch()
        }) { Text("解析") }
    }
    // The search history: a tap searches the entry again, its icon removes it, 清空 removes all.
    if (parseModel.searchHistory.isNotEmpty()) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            LazyRow(Modifier.weight(1f), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                items(parseModel.searchHistory.size) { i ->
                    val entry = parseModel.searchHistory[i]
                    // A chip click searches the text again through selectSuggestion; only the
                    // close icon's own clickable removes the entry.
                    AssistChip(
                        onClick = { parseModel.selectSuggestion(entry.text) },
                        label = { Text(entry.text, maxLines = 1, overflow = TextOverflow.Ellipsis) },
                        trailingIcon = {
                            Icon(Icons.Filled.Close, contentDescription = "删除", modifier = Modifier.clickable { parseModel.removeSearchHistoryEntry(entry) })
                        }
                    )
                }
            }
            TextButton(onClick = parseModel::clearSearchHistory) { Text("清空") }
        }
    }
    // One bar covers both parse stages.
    if (parseModel.isParsing || parseModel.isParsingArticle) {
        LinearProgressIndicator(Modifier.fillMaxWidth().padding(vertical = 4.dp))
    }
    parseModel.collectingBookTitle?.let {
        // Shown while the named book is being collected, with the seconds left before the next
        // attempt.
        Text("《$it》收录中，${parseModel.collectingRemainingSeconds} 秒后重试", color = colors.textSecondary, fontSize = 13.sp)
    }
    parseModel.parseError?.let { error ->
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(error, color = androidx.compose.ui.graphics.Color(0xFFD32F2F), fontSize = 13.sp, modifier = Modifier.weight(1f))
            // The login shortcut appears only when the error text contains 登录.
            if (error.contains("登录")) TextButton(onClick = onLogin) { Text("去登录") }
        }
    }
}

/** The tabs of the search sources and the selected source's list (or its state). */
@Composable
internal fun SourceResults(
    parseModel: ParseViewModel,
    onLogin: () -> Unit,
    list: @Composable (List<UnifiedSearchItem>, com.example.hutaoappv1.data.model.SourceSearchState) -> Unit
) {
    val colors = LocalAppColors.current
    if (parseModel.showSourceTabs) {
        // The selected tab index is the source's ordinal, which matches its position in entries,
        // so the highlighted tab and the selected source agree.
        ScrollableTabRow(selectedTabIndex = parseModel.selectedSource.ordinal, edgePadding = 0.dp) {
            SearchSource.entries.forEach { source ->
                Tab(
                    selected = source == parseModel.selectedSource,
                    onClick = { parseModel.selectSource(source) },
                    text = { Text(source.label) }
                )
            }
        }
    }
    // With no state for the selected source, nothing is drawn below the tabs.
    val state = parseModel.sourceStates[parseModel.selectedSource] ?: return
    when {
        // The bar shows only while the first page loads; during later loads the list stays on
        // screen. An empty list shows the error, or the default text when there is none.
        state.isLoading && state.items.isEmpty() -> LinearProgressIndicator(Modifier.fillMaxWidth().padding(8.dp))
        state.items.isEmpty() -> Row(Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(state.error ?: "暂无搜索结果", color = colors.textSecondary, modifier = Modifier.weight(1f))
            if (state.error?.contains("登录") == true) TextButton(onClick = onLogin) { Text("去登录") }
        }
        else -> list(state.items, state)
    }
}

/** Opens what a parse produced (reader or book detail), then marks it consumed. */
@Composable
internal fun ParseNavigationEffect(
    parseModel: ParseViewModel,
    onSelect: (Int, Int, String) -> Unit,
    onIdChanged: (Long) -> Unit
) {
    val result = parseModel.parseResult
    // Keyed on the result object, so each new result fires again and a consumed null result does
    // nothing.
    LaunchedEffect(result) {
        if (result == null) return@LaunchedEffect
        // Result types other than these two are left in place, without navigation or consumption.
        when (result.type) {
            ParseResultType.DIRECT_READ -> {
                // Missing ids become 0 and a missing title becomes an empty string; the Long ids
                // are narrowed to Int, so 123L is passed as 123.
                onSelect((result.bookId ?: 0L).toInt(), (result.articleId ?: 0L).toInt(), result.bookTitle ?: "")
                parseModel.consumeNavigation()
            }
            ParseResultType.BOOK_DETAIL -> {
                onIdChanged(result.bookId ?: 0L)
                parseModel.consumeNavigation()
            }
            else -> {}
        }
    }
}

/** The last book read in the current reader, with a tap to go on reading. */
@Composable
internal fun ContinueReadingCard(onSelect: (Int, Int, String) -> Unit) {
    val colors = LocalAppColors.current
    // Recomputed only when the reader version changes. When nothing is returned, including for a
    // dismissed store, the card is left out.
    val version by ReaderVersionStore.version.collectAsState()
    val last = remember(version) { lastRead(version) } ?: return
    Card(
        modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp)
            .clickable { onSelect(last.first, last.second, last.third) }
    ) {
        Column(Modifier.padding(12.dp)) {
            Text("继续阅读", color = colors.textSecondary, fontSize = 12.sp)
            Text(last.third, color = colors.textPrimary, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
    }
}

/** (bookId, articleId, bookTitle) of the last read in the store of the given reader, unless dismissed. */
private fun lastRead(version: ReaderVersion): Triple<Int, Int, String>? = when (version) {
    // Each reader version keeps its own store, and takeUnless turns a dismissed store into null
    // before the lookup.
    ReaderVersion.LEGACY -> com.example.hutaoappv1.ui.reader.LastReadStore.takeUnless { it.isDismissed() }
        ?.getGlobalLastRead()?.let { Triple(it.bookId, it.articleId, it.bookTitle) }
    ReaderVersion.V2 -> com.example.hutaoappv1.ui.reader_v2.LastReadStore.takeUnless { it.isDismissed() }
        ?.getGlobalLastRead()?.let { Triple(it.bookId, it.articleId, it.bookTitle) }
    ReaderVersion.V3 -> com.example.hutaoappv1.ui.reader_v3.LastReadStore.takeUnless { it.isDismissed() }
        ?.getGlobalLastRead()?.let { Triple(it.bookId, it.articleId, it.bookTitle) }
}

/** The ranking tabs of [HomeViewModel] and the selected tab's list. */
@Composable
private fun RankingTabs(homeModel: HomeViewModel, onSelect: (Int, Int, String) -> Unit) {
    val colors = LocalAppColors.current
    // The tab highlight, the shown state, retry and load-more all use this one index.
    val index = homeModel.selectedCategoryIndex
    ScrollableTabRow(selectedTabIndex = index, edgePadding = 0.dp) {
        homeModel.rankTypeNames.forEachIndexed { i, name ->
            Tab(selected = i == index, onClick = { homeModel.selectCategory(i) }, text = { Text(name) })
        }
    }
    // categoryStates is read by tab position, so it must hold an entry for every index
    // rankTypeNames can select.
    val state = homeModel.categoryStates[index]
    if (state.isRefreshing || state.isLoading) LinearProgressIndicator(Modifier.fillMaxWidth())
    if (state.showUpdateTip) Text("已更新", color = colors.textSecondary, fontSize = 12.sp)
    // An error shows with a retry button that refreshes only this tab.
    state.errorMsg?.let { msg ->
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(msg, color = colors.textSecondary, modifier = Modifier.weight(1f))
            TextButton(onClick = { homeModel.refresh(index) }) { Text("重试") }
        }
    }
    // Remembered per onSelect, so the list gets the same lambda across recompositions; it narrows
    // the ids to Int and passes the article title as the book title.
    val onItemClick: (RankItem) -> Unit = remember(onSelect) {
        { item -> onSelect(item.bookId.toInt(), item.articleId.toInt(), item.articleTitle) }
    }
    val content = RankingListItemContent(state.items, onItemClick, state.items, state.hasMore) { homeModel.loadMore(index) }
    LazyColumn(Modifier.fillMaxSize()) {
        items(state.items.size) { content(this, it) }
        // The loading row is appended after the items only while isLoadingMore is set.
        if (state.isLoadingMore) item { Text("加载中…", color = colors.textHint, modifier = Modifier.padding(12.dp)) }
    }
}

/** One row of the classic ranking list: the position, the title and the intro. */
@Composable
internal fun RankingNovelItem(rank: Int, item: RankItem, onClick: () -> Unit) {
    val colors = LocalAppColors.current
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Positions 1 to 3 are red, and the rest are hint-coloured.
        Text("$rank", color = if (rank <= 3) androidx.compose.ui.graphics.Color(0xFFE53935) else colors.textHint,
            fontWeight = FontWeight.Bold, fontSize = 18.sp, modifier = Modifier.width(36.dp))
        Column(Modifier.weight(1f)) {
            Text(item.articleTitle.ifBlank { "未知作品" }, color = colors.textPrimary, fontSize = 15.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            if (item.articleIntro.isNotBlank()) {
                Text(item.articleIntro, color = colors.textSecondary, fontSize = 12.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
            }
        }
        item.ratingScore?.let {
            Spacer(Modifier.width(8.dp))
            // Shown with one decimal place, so 7.46 becomes 7.5; with no score there is neither
            // spacer nor text.
            Text(String.format("%.1f", it), color = colors.textSecondary, fontSize = 12.sp)
        }
    }
}

/** One search result of any source; a tap parses it unless another parse runs. */
@Composable
internal fun UnifiedSearchResultItem(item: UnifiedSearchItem, onStartParse: () -> Unit, isDisabled: Boolean) {
    val colors = LocalAppColors.current
    // Clicks are ignored while isDisabled is true.
    Column(
        Modifier.fillMaxWidth().clickable(enabled = !isDisabled, onClick = onStartParse).padding(vertical = 10.dp)
    ) {
        // Strips the highlight tags, so <em>Dune</em> shows as Dune.
        Text(item.title.replace(Regex("</?em>"), ""), color = colors.textPrimary, fontSize = 15.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        // Blank fields are dropped before joining, so a row may show only some of author,
        // category, status, word count and score, or no meta line at all.
        val meta = listOf(item.author, item.category, item.status, item.wordCount, item.score).filter { it.isNotBlank() }
        if (meta.isNotEmpty()) Text(meta.joinToString(" · "), color = colors.textSecondary, fontSize = 12.sp)
        if (item.intro.isNotBlank()) {
            Text(item.intro, color = colors.textHint, fontSize = 12.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
        }
    }
}

/** Loads the selected source's next page (the last result row's effect). */
internal fun ParseContentEffect(parseViewModel: ParseViewModel): suspend kotlinx.coroutines.CoroutineScope.() -> Unit = {
    loadMoreSource(parseViewModel)
}
