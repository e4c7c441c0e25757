/*
 * Shows the signed-in user's reading history, first from the cached list stored for that user's
 * uid and then page by page from fetchHistoryPage as the list scrolls to its end. All state lives
 * in remembered Compose state. The screen passes that state into loadMoreReadingHistory, which
 * uses isLoadingMore to stop overlapping loads and moves currentPage forward only when a page
 * arrives. Only page 1 is written back to SharedPreferences, so the cache never holds more than
 * one page. A tapped row is found again by its book and article ids and handed to the reader
 * navigation together with its own title.
 */
package com.example.hutaoappv1.ui.v2.profile

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.hutaoappv1.data.model.UserSession
import com.example.hutaoappv1.ui.screens.fetchHistoryPage
import com.google.gson.Gson
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

// ═══════════════════════════════════════════
// 阅读历史（V2）：先显示缓存，再分页拉取 read_history_list.php（与经典页同一接口），点击打开阅读器
// ═══════════════════════════════════════════

private const val HISTORY_V2_PREF = "reading_history_v2"
/**
 * The stored key is this prefix plus "_" and the session user's uid, so each account on the device
 * has its own cached first page.
 */
private const val HISTORY_V2_KEY_DATA = "history_v2_data"

@Composable
fun ReadingHistoryV2Screen(
    onBack: () -> Unit,
    onNavigateToReader: (bookId: Int, articleId: Int, bookTitle: String) -> Unit,
) {
    val colors = rememberProfileV2Colors()
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val prefs = remember { context.getSharedPreferences(HISTORY_V2_PREF, Context.MODE_PRIVATE) }
    val gson = remember { Gson() }

    val historyList = remember { mutableStateOf(listOf<ReadHistoryV2Item>()) }
    val isLoadingMore = remember { mutableStateOf(false) }
    // 0 means no page has arrived yet. The value moves only when a fetch succeeds, so after a
    // failed first fetch the next attempt asks for page 1 again.
    val currentPage = remember { mutableIntStateOf(0) }
    val totalPages = remember { mutableIntStateOf(1) }

    // The cached list shows at once. When the fetched page 1 arrives it replaces that list whole
    // instead of merging with it.
    LaunchedEffect(Unit) {
        loadHistoryV2Cache(prefs, gson)?.let { historyList.value = it.list }
        loadMoreReadingHistory(scope, isLoadingMore, currentPage, totalPages, prefs, gson, historyList)
    }

    val listState = rememberLazyListState()
    // With 20 rows and row 19 the last one visible, 19 >= 19 is true. An empty list also counts as
    // reached, because 0 >= -1 is true.
    val reachBottom = remember {
        derivedStateOf {
            val last = listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: 0
            last >= listState.layoutInfo.totalItemsCount - 1
        }
    }
    // The effect runs again whenever any key changes. After each page lands, the check is repeated
    // even though the scroll position stays where it was.
    LaunchedEffect(reachBottom.value, currentPage.intValue, totalPages.intValue) {
        readingHistoryLoadMoreCheck(reachBottom, scope, isLoadingMore, currentPage, totalPages, prefs, gson, historyList)
    }

    ProfileV2SubpageContainer(title = "阅读历史", onBack = onBack, scrollable = false) {
        val items = historyList.value
        // While the list is empty, the same text reads as loading or as no records, depending on
        // whether a fetch is under way.
        if (items.isEmpty()) {
            Text(
                if (isLoadingMore.value) "加载中…" else "暂无阅读记录",
                color = colors.tertiaryText,
                fontSize = 14.sp,
                modifier = Modifier.padding(top = 48.dp).align(Alignment.CenterHorizontally),
            )
        }
        // The row content hands back the ids; the title for the reader comes from the same entry.
        val content = ReadingHistoryV2ItemContent(
            items = items,
            onNavigateToReader = { bookId, articleId, _ ->
                items.firstOrNull { it.bookId == bookId && it.articleId == articleId }
                    ?.let { ReadingHistoryNavigate(onNavigateToReader, it)() }
            },
            colors = colors,
        )
        // weight(1f) gives the list the height the non-scrolling container has left below the
        // text.
        LazyColumn(state = listState, modifier = Modifier.weight(1f).fillMaxWidth()) {
            // LazyColumn fails on duplicate keys. The loader's distinctBy on uniqueKey keeps every
            // key unique across appended pages.
            items(items.size, key = { items[it].uniqueKey }) { index -> content(this, index) }
        }
    }
}

/** One entry: the cover's first character, title, chapter, time and progress. */
@Composable
internal fun ReadingHistoryV2Row(item: ReadHistoryV2Item, onClick: () -> Unit) {
    val colors = rememberProfileV2Colors()
    Row(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A placeholder cover showing the title's first character. take(1) on an empty title
        // yields an empty box rather than throwing.
        Box(
            modifier = Modifier.width(48.dp).height(64.dp).clip(RoundedCornerShape(8.dp)).background(colors.pillFill),
            contentAlignment = Alignment.Center,
        ) { Text(item.bookTitle.take(1), color = colors.secondaryText, fontWeight = FontWeight.Bold) }
        Spacer(Modifier.width(16.dp))
        Column(Modifier.weight(1f)) {
            Text(item.bookTitle, color = colors.primaryText, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Spacer(Modifier.height(3.dp))
            Text("读到: ${item.articleTitle}", color = colors.secondaryText, fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Spacer(Modifier.height(3.dp))
            Text("${item.readTime} · 已读 ${item.readProgress}%", color = colors.tertiaryText, fontSize = 11.sp, maxLines = 1)
        }
    }
}

/** Loads the page after [currentPage] (the first when none is loaded); the first page replaces the list and is cached. */
internal fun loadMoreReadingHistory(
    scope: CoroutineScope,
    isLoadingMore: MutableState<Boolean>,
    currentPage: MutableIntState,
    totalPages: MutableIntState,
    prefs: SharedPreferences,
    gson: Gson,
    historyList: MutableState<List<ReadHistoryV2Item>>,
) {
    // Example: with currentPage 2 and totalPages 2, page is 3, which is above 2, so the call
    // returns. Page 1 is always allowed, whatever totalPages holds.
    val page = currentPage.intValue + 1
    // When no user is logged in, the call returns without touching any state.
    if (isLoadingMore.value || !UserSession.isLoggedIn || (page > 1 && page > totalPages.intValue)) return
    // The flag is set before the launch, so a second call made before this fetch ends returns
    // early.
    isLoadingMore.value = true
    // Every state write after the fetch runs on the main dispatcher.
    scope.launch(Dispatchers.Main) {
        // A null result (a failed fetch) leaves the list and the page counters as they were.
        val result = fetchHistoryPage(page)?.let { r ->
            HistoryV2Result(
                r.list.map {
                    ReadHistoryV2Item(it.bookId, it.articleId, it.readProgress, it.readTime, it.bookTitle, it.bookCover, it.authorName, it.articleTitle)
                },
                r.totalPages,
            )
        }
        if (result != null) {
            // Page 1 replaces everything, including cached rows. Later pages are appended, and
            // distinctBy keeps the first copy of a uniqueKey, so an entry that shifted onto the
            // next page shows only once.
            historyList.value = if (page == 1) result.list else (historyList.value + result.list).distinctBy { it.uniqueKey }
            currentPage.intValue = page
            totalPages.intValue = result.totalPages
            // Only page 1's mapped result is cached, keyed by the uid at the time of writing.
            if (page == 1) prefs.edit().putString("${HISTORY_V2_KEY_DATA}_${UserSession.userInfo.uid}", gson.toJson(result)).apply()
        }
        // The flag is cleared whether the fetch succeeded or failed.
        isLoadingMore.value = false
    }
}

/**
 * Any read or parse failure yields null. A damaged cache then just shows nothing until the fetch
 * returns.
 */
private fun loadHistoryV2Cache(prefs: SharedPreferences, gson: Gson): HistoryV2Result? = try {
    prefs.getString("${HISTORY_V2_KEY_DATA}_${UserSession.userInfo.uid}", null)?.let { gson.fromJson(it, HistoryV2Result::class.java) }
} catch (_: Exception) {
    null
}
