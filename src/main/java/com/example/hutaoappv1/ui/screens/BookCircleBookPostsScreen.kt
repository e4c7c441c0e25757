/*
 * Lists the book-circle posts that mention one book. fetchBookPosts loads a page in the chosen
 * sort, and BookCircleBookPostsScreen keeps the list and its paging counters in state keyed by
 * bookId. A sort change reloads page 1. loadMore appends later pages, skipping posts already
 * shown. Edits made elsewhere arrive as events from BookCirclePostSyncStore and are merged into
 * the list through applySyncEvent, so counts and text update without a reload.
 */
package com.example.hutaoappv1.ui.screens

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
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
import kotlinx.coroutines.launch

/** The book-circle posts about one book. */
internal data class BookCircleBookPostsRoute(val bookId: Long, val bookTitle: String) : AppRoute {
    /**
     * The author id is a Long here and is turned into a string for the profile route.
     */
    @Composable
    override fun Content(nav: AppNavigator) = BookCircleBookPostsScreen(
        bookId = bookId,
        bookTitle = bookTitle,
        onBack = { nav.pop() },
        onNavigateToPostDetail = { nav.push(PostDetailRoute(it)) },
        onOpenUserProfile = { nav.push(BbsUserProfileRoute(it.toString())) }
    )
}

/** bbs_book_post_list.php (name inferred): the posts whose content carries a card of [bookId]. */
internal suspend fun fetchBookPosts(context: Context, bookId: Long, sortType: String, page: Int): BookBbsPostListResult? {
    // Asks for 20 posts per page in the given sort. A failed call returns null, and a missing
    // total_pages is read as 1.
    val data = bbsCall(context, "bbs_book_post_list.php", mapOf("book_id" to bookId, "sort_type" to sortType, "page" to page, "page_size" to 20)) ?: return null
    return BookBbsPostListResult(bbsMapList(data, "list").map {
        with(BbsModerationApi) {
            val author = bbsMap(it, "author")
            // Fields absent from a post map become 0, false or an empty string. matched_sort_order
            // comes only from this endpoint.
            BookBbsPostItem(
                postId = long(it, "post_id", 0L), title = string(it, "title"), coverUrl = string(it, "cover_url"),
                contentText = string(it, "content_text"), viewCount = int(it, "view_count", 0), likeCount = int(it, "like_count", 0),
                replyCount = int(it, "reply_count", 0), collectCount = int(it, "collect_count", 0), isTop = bool(it, "is_top"),
                isEssence = bool(it, "is_essence"), matchedSortOrder = int(it, "matched_sort_order", 0), updateTime = string(it, "updatetime"),
                author = BookBbsAuthor(string(author, "uid"), string(author, "nickname"), string(author, "avatar")),
                tags = bbsMapList(it, "tags").map { tag -> BookBbsTag(int(tag, "id", 0), string(tag, "name")) }
            )
        }
    }, BbsModerationApi.int(data, "total_pages", 1))
}

/**
 * Appends the next page, using the sort that is selected when the call starts.
 */
internal fun loadMore(
    scope: CoroutineScope,
    isLoadingMore: MutableState<Boolean>,
    currentPage: MutableIntState,
    totalPages: MutableIntState,
    context: Context,
    bookId: Long,
    sortType: MutableState<String>,
    posts: MutableState<List<BookBbsPostItem>>
) {
    // Skips the call while a load runs or once the last page is reached.
    if (isLoadingMore.value || currentPage.intValue >= totalPages.intValue) return
    isLoadingMore.value = true
    scope.launch {
        // On a null result only the loading flag is reset, so the same page is tried again next
        // time.
        fetchBookPosts(context, bookId, sortType.value, currentPage.intValue + 1)?.let { result ->
            val known = posts.value.map { it.postId }.toSet()
            // Filters out ids already listed, because items are keyed by postId and a page
            // boundary can shift between requests.
            posts.value = posts.value + result.list.filterNot { it.postId in known }
            currentPage.intValue += 1
            totalPages.intValue = result.totalPages
        }
        isLoadingMore.value = false
    }
}

/** A post about the book with the fields a sync event carries replaced. */
internal fun applySyncEvent(item: BookBbsPostItem, event: BookCirclePostSyncEvent): BookBbsPostItem {
    // Events for other posts leave the item unchanged.
    if (item.postId != event.postId) return item
    // Null event fields keep the current value. The reply count moves by the delta and is clamped
    // at zero: with 2 replies and a delta of -3 it becomes 0, not -1.
    return item.copy(
        title = event.title ?: item.title,
        contentText = event.contentText ?: item.contentText,
        coverUrl = event.coverUrl ?: item.coverUrl,
        updateTime = event.updatedTime ?: item.updateTime,
        likeCount = event.likeCount ?: item.likeCount,
        collectCount = event.collectCount ?: item.collectCount,
        isTop = event.isTop ?: item.isTop,
        isEssence = event.isEssence ?: item.isEssence,
        replyCount = (item.replyCount + event.replyCountDelta).coerceAtLeast(0)
    )
}

@Composable
fun BookCircleBookPostsScreen(
    bookId: Long,
    bookTitle: String,
    onBack: () -> Unit,
    onNavigateToPostDetail: (Long) -> Unit,
    onOpenUserProfile: ((Long) -> Unit)?
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The list and paging state are keyed by bookId, so another book starts empty.
    val posts = remember(bookId) { mutableStateOf(emptyList<BookBbsPostItem>()) }
    // Not keyed by bookId, so the selected sort carries over when bookId changes while the screen
    // stays.
    val sortType = remember { mutableStateOf(bookCircleSortTypes.first().first) }
    val currentPage = remember(bookId) { mutableIntStateOf(1) }
    val totalPages = remember(bookId) { mutableIntStateOf(1) }
    val isLoadingMore = remember(bookId) { mutableStateOf(false) }
    val loaded = remember(bookId) { mutableStateOf(false) }
    // Starts at the id of the newest event already in the store, or 0 when the store is empty, and
    // is handed to applySyncEventsToPosts.
    val lastSyncEventId = remember { mutableStateOf(BookCirclePostSyncStore.events.value.lastOrNull()?.id ?: 0L) }
    val listState = rememberLazyListState()
    // Reruns on a new book or a new sort. Page 1 replaces the list. loaded becomes true even when
    // the fetch fails, so the empty state can show.
    LaunchedEffect(bookId, sortType.value) {
        fetchBookPosts(context, bookId, sortType.value, 1)?.let { posts.value = it.list; currentPage.intValue = 1; totalPages.intValue = it.totalPages }
        loaded.value = true
    }
    val events by BookCirclePostSyncStore.events.collectAsState()
    // Runs again each time the store publishes a new event list.
    LaunchedEffect(events) { applySyncEventsToPosts(events, lastSyncEventId, posts) }
    // LoadMoreAction carries the same state that loadMore takes, including the live sortType.
    LoadMoreOnScrollEnd(listState, isLoadingMore, currentPage, totalPages, LoadMoreAction(scope, isLoadingMore, currentPage, totalPages, context, bookId, sortType, posts))
    Column(Modifier.fillMaxSize()) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回") }
            Text("《$bookTitle》的书圈讨论", fontSize = 18.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        // Choosing the sort already selected is ignored, so it starts no reload.
        SortBar(sortType.value) { if (sortType.value != it) sortType.value = it }
        val list = posts.value
        LazyColumn(state = listState, modifier = Modifier.fillMaxSize()) {
            // The empty item waits for the first load to finish, so it does not appear while page
            // 1 is still loading.
            if (list.isEmpty() && loaded.value) item(key = "empty", content = ComposableSingletonsBookCircleBookPostsScreenKt.lambda_n323562684)
            val content = BookPostItemContent(list, onNavigateToPostDetail, onOpenUserProfile)
            items(list.size, key = { list[it].postId }) { content(this, it) }
            if (isLoadingMore.value) item(key = "footer_loading", content = ComposableSingletonsBookCircleBookPostsScreenKt.lambda_798016059)
            item(key = "footer_space", content = ComposableSingletonsBookCircleBookPostsScreenKt.lambda_176202528)
        }
    }
}

@Composable
internal fun BookPostsInlineEmptyState(text: String, modifier: Modifier = Modifier) {
    Box(modifier.fillMaxWidth(), contentAlignment = Alignment.Center) { Text(text, color = textHint, fontSize = 14.sp) }
}

@Composable
internal fun BookPostsFooterLoading() = BbsScreenUi.FooterLoading()

/**
 * Shows one post's author, badges, title, excerpt, time and counts.
 */
@Composable
internal fun BookPostCard(item: BookBbsPostItem, onClick: () -> Unit, onOpenUserProfile: ((Long) -> Unit)?) {
    Surface(onClick = onClick, shape = RoundedCornerShape(10.dp), tonalElevation = 1.dp, modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp)) {
        Column(Modifier.padding(12.dp)) {
            // The author row is clickable only when a profile callback is given. A uid that does
            // not parse as a Long is ignored.
            Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.clickable(enabled = onOpenUserProfile != null) {
                item.author.uid.toLongOrNull()?.let { onOpenUserProfile?.invoke(it) }
            }) {
                LetterIcon(item.author.nickname, item.author.avatar, 24)
                Text(" " + item.author.nickname, fontSize = 13.sp, color = textSecondary)
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                if (item.isTop) Badge("置顶")
                if (item.isEssence) Badge("精华")
                Text(item.title, fontSize = 16.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
            if (item.contentText.isNotBlank()) Text(item.contentText, fontSize = 14.sp, color = textSecondary, maxLines = 2, overflow = TextOverflow.Ellipsis)
            // The time shown is relative to the post's last update, which sync events can replace.
            Text("${BbsScreenApi.formatListRelativeTime(item.updateTime)}  赞 ${item.likeCount}  回复 ${item.replyCount}", fontSize = 12.sp, color = textHint)
        }
    }
}
