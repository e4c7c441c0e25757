/*
 * Shows a paged list of book-circle notices filtered by type. fetchBbsNotices calls
 * bbs_notice_list.php through bbsCall and maps the reply, using BbsModerationApi's field readers,
 * into BbsNoticeItem values and paging data. BbsNoticeListScreen loads page 1 whenever the type
 * filter changes. It appends later pages when LoadMoreOnScrollEnd calls back, dropping notices it
 * already has. Tapping a notice that carries a post id opens that post.
 */
package com.example.hutaoappv1.ui.screens

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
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
import kotlinx.coroutines.launch

/** One book-circle notice: a reply, a like or a system message, with what it is about. */
data class BbsNoticeItem(
    val noticeId: Long,
    val noticeType: Int,
    val title: String,
    val content: String,
    val postId: Long,
    val replyId: Long,
    val isRead: Boolean,
    val createTime: String,
    val payload: NoticePayload
)

/** The notice types of bbs_notice_list.php (0: all), with their labels. */
internal val bbsNoticeTypes = listOf(0 to "全部", 1 to "回复", 2 to "点赞", 3 to "系统")

/** The book-circle notices of one type (0: all). */
internal data class BbsNoticeRoute(val noticeType: Int = 0) : AppRoute {
    /**
     * Tapping a notice pushes the post detail route for its post id.
     */
    @Composable
    override fun Content(nav: AppNavigator) = BbsNoticeListScreen(noticeType, onBack = { nav.pop() }, onNavigateToPostDetail = { nav.push(PostDetailRoute(it)) })
}

/** bbs_notice_list.php (name inferred): a page of notices; the server marks the page read. */
internal suspend fun fetchBbsNotices(context: Context, noticeType: Int, page: Int): NoticeListResult? {
    // Every call uses a fixed page size of 20 and sends auto_read.
    val params = mutableMapOf<String, Any?>("page" to page, "page_size" to 20, "auto_read" to 1)
    // Type 0 sends no notice_type at all, which is how all types are requested.
    if (noticeType > 0) params["notice_type"] = noticeType
    // Any failed call returns null, and both callers then keep their current list.
    val data = bbsCall(context, "bbs_notice_list.php", params) ?: return null
    // The with block brings long, int, string, bool, bbsMap and bbsMapList into scope. Missing
    // fields fall back to 0, empty text or the given defaults, and total_pages falls back to 1.
    return with(BbsModerationApi) {
        NoticeListResult(
            list = bbsMapList(data, "list").map {
                // Each notice's nested payload map feeds its NoticePayload.
                val payload = bbsMap(it, "payload")
                BbsNoticeItem(
                    long(it, "notice_id", 0L), int(it, "notice_type", 0), string(it, "title"), string(it, "content"),
                    long(it, "post_id", 0L), long(it, "reply_id", 0L), bool(it, "is_read"), string(it, "create_time"),
                    NoticePayload(
                        senderUid = string(payload, "sender_uid"), senderNickname = string(payload, "sender_nickname"),
                        senderAvatar = string(payload, "sender_avatar"), contentSummary = string(payload, "content_summary"),
                        title = string(payload, "title"), pointsReward = int(payload, "points_reward", 0), expReward = int(payload, "exp_reward", 0)
                    )
                )
            },
            totalPages = int(data, "total_pages", 1),
            autoReadApplied = bool(data, "auto_read_applied"),
            clearedUnreadCount = int(data, "cleared_unread_count", 0)
        )
    }
}

@Composable
fun BbsNoticeListScreen(noticeType: Int, onBack: () -> Unit, onNavigateToPostDetail: (Long) -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Starts from the route's type, but after that the chips own it.
    val selectedType = remember { mutableIntStateOf(noticeType) }
    val notices = remember { mutableStateOf(emptyList<BbsNoticeItem>()) }
    val currentPage = remember { mutableIntStateOf(1) }
    val totalPages = remember { mutableIntStateOf(1) }
    val isLoadingMore = remember { mutableStateOf(false) }
    val loaded = remember { mutableStateOf(false) }
    val listState = rememberLazyListState()
    // On each type change this hides the empty state, loads page 1, replaces the list and resets
    // the paging counters. loaded turns true even when the call fails.
    LaunchedEffect(selectedType.intValue) {
        loaded.value = false
        fetchBbsNotices(context, selectedType.intValue, 1)?.let { notices.value = it.list; currentPage.intValue = 1; totalPages.intValue = it.totalPages }
        loaded.value = true
    }
    // LoadMoreOnScrollEnd receives the loading flag and both page counters along with this
    // callback. isLoadingMore is set before the coroutine starts and is cleared after it finishes,
    // whether or not the call succeeds.
    LoadMoreOnScrollEnd(listState, isLoadingMore, currentPage, totalPages) {
        isLoadingMore.value = true
        scope.launch {
            // Requests the page after the last one loaded; the page counter advances only when
            // that call succeeds.
            fetchBbsNotices(context, selectedType.intValue, currentPage.intValue + 1)?.let { result ->
                val known = notices.value.map { it.noticeId }.toSet()
                // Notices already in the list are dropped, so an overlap between pages adds
                // nothing twice. With ids 1 to 20 loaded and a page holding 19 to 38, only 21 to
                // 38 are appended.
                notices.value = notices.value + result.list.filterNot { it.noticeId in known }
                currentPage.intValue += 1
                totalPages.intValue = result.totalPages
            }
            isLoadingMore.value = false
        }
    }
    Column(Modifier.fillMaxSize()) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回") }
            Text("书圈通知", fontSize = 18.sp, fontWeight = FontWeight.Bold)
        }
        Row(Modifier.padding(horizontal = 12.dp, vertical = 4.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            bbsNoticeTypes.forEach { (type, label) -> SelectChip(label, selectedType.intValue == type) { selectedType.intValue = type } }
        }
        val list = notices.value
        LazyColumn(state = listState, modifier = Modifier.fillMaxSize()) {
            // The empty state waits for a finished load so it does not show during the first
            // request.
            if (list.isEmpty() && loaded.value) item(key = "empty") { BbsScreenUi.InlineEmptyState("暂无通知") }
            items(list.size, key = { list[it].noticeId }) { index ->
                val item = list[index]
                // Notices whose postId is 0 or less do nothing when clicked.
                BbsNoticeRow(item) { if (item.postId > 0) onNavigateToPostDetail(item.postId) }
            }
            // The footer spinner shows only while a later page is loading.
            if (isLoadingMore.value) item(key = "footer_loading") { BbsScreenUi.FooterLoading() }
        }
    }
}

@Composable
private fun BbsNoticeRow(item: BbsNoticeItem, onClick: () -> Unit) {
    Surface(onClick = onClick, shape = RoundedCornerShape(10.dp), tonalElevation = 1.dp, modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp)) {
        Column(Modifier.padding(12.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(item.title, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
                // The unread tag follows is_read as the reply returned it.
                if (!item.isRead) Text("未读", fontSize = 12.sp, color = MaterialTheme.colorScheme.primary)
            }
            // Blank content falls back to the payload's summary.
            Text(item.content.ifBlank { item.payload.contentSummary }, fontSize = 14.sp, color = textSecondary, maxLines = 2, overflow = TextOverflow.Ellipsis)
            Text(item.createTime, fontSize = 12.sp, color = textHint)
        }
    }
}
