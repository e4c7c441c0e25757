/*
 * Shows a bottom sheet where the user picks one forum post from their own posts, their browsing
 * history or their collections, and hands it back as an insert payload. The sheet keeps one paging
 * state per tab and reaches it through getState and updateState. loadSource fills that state in a
 * coroutine by calling fetchBbsPostCardSource. The fetch sends an encrypted request through
 * bbsPostCardHttpPost, checks code and data in the reply, and turns each list entry into a
 * candidate with parseBbsPostCardCandidate and the anyInt, anyLong and stringValue helpers.
 * Tapping a row calls onInsert and then onDismiss.
 */
package com.example.hutaoappv1.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ChatBubbleOutline
import androidx.compose.material.icons.outlined.ThumbUp
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import coil.compose.AsyncImage

import com.example.hutaoappv1.config.AppConfig
import com.example.hutaoappv1.data.model.UserSession
import com.example.hutaoappv1.security.SecureRequestHelper
import com.example.hutaoappv1.ui.theme.LocalAppColors

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Sent as page_size on every request; the server's total_pages, not this number, decides when the
 * load-more button stops showing.
 */
private const val BBS_POST_CARD_PAGE_SIZE = 20

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun BbsPostCardPickerSheet(
    visible: Boolean,
    onDismiss: () -> Unit,
    onInsert: (BbsPostCardInsertPayload) -> Unit
) {
    // Returning before any remember call means the tab states leave the composition while the
    // sheet is hidden, so each reopening starts with empty lists and fetches again.
    if (!visible) return

    val colors = LocalAppColors.current
    val scope = rememberCoroutineScope()
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    val listState = rememberLazyListState()

    // Each tab keeps its own state object, so switching back to a tab that already loaded shows
    // its rows at once instead of reloading them.
    var selectedTab by remember { mutableStateOf(BbsPostCardSourceTab.MY_POSTS) }
    var myPostsState by remember { mutableStateOf(BbsPostCardTabState()) }
    var historyState by remember { mutableStateOf(BbsPostCardTabState()) }
    var collectsState by remember { mutableStateOf(BbsPostCardTabState()) }

    // getState reads the delegated state, so a call made inside a coroutine after a suspend point
    // sees the latest value rather than a snapshot from composition.
    fun getState(tab: BbsPostCardSourceTab): BbsPostCardTabState {
        return when (tab) {
            BbsPostCardSourceTab.MY_POSTS -> myPostsState
            BbsPostCardSourceTab.HISTORY -> historyState
            BbsPostCardSourceTab.COLLECTS -> collectsState
        }
    }

    fun updateState(tab: BbsPostCardSourceTab, state: BbsPostCardTabState) {
        when (tab) {
            BbsPostCardSourceTab.MY_POSTS -> myPostsState = state
            BbsPostCardSourceTab.HISTORY -> historyState = state
            BbsPostCardSourceTab.COLLECTS -> collectsState = state
        }
    }

    // Page 1 replaces the tab's list and later pages append to it. Page 1 is skipped while it is
    // loading or once items exist, unless force is set. A later page is skipped while a load-more
    // is running or once currentPage has reached totalPages, for example page 3 of 3.
    fun loadSource(tab: BbsPostCardSourceTab, page: Int = 1, force: Boolean = false) {
        val current = getState(tab)
        // Skip when the first page is already loading or loaded, or no further page is available
        if (!force && page == 1 && (current.loading || current.items.isNotEmpty())) return
        if (page > 1 && (current.loadingMore || current.currentPage >= current.totalPages)) return

        scope.launch {
            // loading drives the centred spinner and loadingMore drives the footer spinner, so
            // each request shows only one of them. Clearing error keeps a retry from showing the
            // previous message.
            val loadingState = current.copy(
                loading = page == 1,
                loadingMore = page > 1,
                error = ""
            )
            updateState(tab, loadingState)
            val result = fetchBbsPostCardSource(tab, page)
            // Read again after the request so the result merges into whatever the state became
            // while it ran, not into the copy taken before the launch.
            val currentRuntime = getState(tab)
            // items, currentPage and totalPages are kept on failure. A failed load-more therefore
            // leaves the loaded rows and the button in place, and the error text only appears when
            // the list is empty.
            if (result == null) {
                updateState(tab, currentRuntime.copy(
                    loading = false,
                    loadingMore = false,
                    error = "加载失败，请稍后重试"
                ))
                return@launch
            }
            val merged = if (page == 1) {
                result.list
            } else {
                // Set.add returns false for an id already seen, so the filter keeps the first
                // occurrence. Existing ids [1, 2] plus fetched [2, 3] give [1, 2, 3], which guards
                // against posts that shift between pages during paging.
                val exists = mutableSetOf<Long>()
                (currentRuntime.items + result.list).filter { exists.add(it.postId) }
            }
            // totalPages is floored at 1, so a reply with total_pages 0 stores page 1 of 1 and the
            // load-more button stays hidden.
            updateState(tab, currentRuntime.copy(
                items = merged,
                currentPage = page,
                totalPages = result.totalPages.coerceAtLeast(1),
                loading = false,
                loadingMore = false,
                error = ""
            ))
        }
    }

    // Because of the early return, this effect only starts while the sheet is shown; it requests
    // the first page of whichever tab is selected.
    LaunchedEffect(visible) {
        if (visible) {
            loadSource(selectedTab, 1)
        }
    }

    // Fires on first composition and on every tab change. All tabs share one listState, so
    // scrolling to the top keeps one tab's scroll position from carrying over into another.
    LaunchedEffect(selectedTab) {
        loadSource(selectedTab, 1)
        listState.scrollToItem(0)
    }

    // Read during composition, so the sheet recomposes whenever updateState replaces the selected
    // tab's state object.
    val currentState = getState(selectedTab)

    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        containerColor = colors.surface,
        dragHandle = {
            Box(
                modifier = Modifier.fillMaxWidth().padding(top = 2.dp),
                contentAlignment = Alignment.Center
            ) {
                Box(
                    modifier = Modifier
                        .width(34.dp)
                        .height(4.dp)
                        .clip(RoundedCornerShape(999.dp))
                        .background(colors.divider)
                )
            }
        }
    ) {
        // BoxWithConstraints exposes maxHeight, so the list area can be sized from the height the
        // sheet actually gets.
        BoxWithConstraints(
            modifier = Modifier
                .fillMaxWidth()
                .fillMaxHeight(0.92f)
                .navigationBarsPadding()
                .padding(horizontal = 16.dp)
        ) {
            // A fixed 104dp is taken off the available height, with a 280dp floor: a 700dp maximum
            // gives 596dp, while a 350dp maximum gives 246dp, which is raised to 280dp.
            val listHeight = (maxHeight - 104.dp).coerceAtLeast(280.dp)

            Column(modifier = Modifier.fillMaxSize()) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Spacer(modifier = Modifier.width(52.dp))
                    Text(
                        text = "选择帖子",
                        color = colors.textPrimary,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.SemiBold,
                        modifier = Modifier.weight(1f)
                    )
                    TextButton(onClick = onDismiss) {
                        Text(
                            text = "取消",
                            color = colors.textSecondary,
                            fontSize = 13.sp
                        )
                    }
                }
                Spacer(modifier = Modifier.height(4.dp))
                Row(
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    BbsPostCardTabButton(
                        label = BbsPostCardSourceTab.MY_POSTS.label,
                        selected = selectedTab == BbsPostCardSourceTab.MY_POSTS,
                        onClick = { selectedTab = BbsPostCardSourceTab.MY_POSTS }
                    )
                    BbsPostCardTabButton(
                        label = BbsPostCardSourceTab.HISTORY.label,
                        selected = selectedTab == BbsPostCardSourceTab.HISTORY,
                        onClick = { selectedTab = BbsPostCardSourceTab.HISTORY }
                    )
                    BbsPostCardTabButton(
                        label = BbsPostCardSourceTab.COLLECTS.label,
                        selected = selectedTab == BbsPostCardSourceTab.COLLECTS,
                        onClick = { selectedTab = BbsPostCardSourceTab.COLLECTS }
                    )
                }
                Spacer(modifier = Modifier.height(10.dp))
                Text(
                    text = "选择一个帖子后会插入为帖卡，发布后可点击跳转详情。",
                    color = colors.textHint,
                    fontSize = 12.sp,
                    lineHeight = 18.sp
                )
                Spacer(modifier = Modifier.height(6.dp))

                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(listHeight),
                    contentAlignment = Alignment.TopStart
                ) {
                    // Branch order matters. A page-1 load covers any loaded rows with the spinner,
                    // while a load-more sets only loadingMore, so the list stays visible with a
                    // spinner at its foot.
                    when {
                        currentState.loading -> {
                            Box(
                                modifier = Modifier.fillMaxSize(),
                                contentAlignment = Alignment.Center
                            ) {
                                CircularProgressIndicator(
                                    modifier = Modifier.size(24.dp),
                                    color = colors.buttonPrimary,
                                    strokeWidth = 2.2.dp
                                )
                            }
                        }

                        currentState.items.isEmpty() -> {
                            Box(
                                modifier = Modifier.fillMaxSize(),
                                contentAlignment = Alignment.Center
                            ) {
                                Text(
                                    text = if (currentState.error.isNullOrBlank()) {
                                        selectedTab.emptyText
                                    } else {
                                        currentState.error!!
                                    },
                                    color = colors.textHint,
                                    fontSize = 13.sp
                                )
                            }
                        }

                        else -> {
                            LazyColumn(
                                modifier = Modifier.fillMaxSize(),
                                state = listState,
                                contentPadding = PaddingValues(bottom = 12.dp)
                            ) {
                                // LazyColumn fails on duplicate keys, and the postId dedup in
                                // loadSource keeps a post that comes back on two pages from
                                // appearing twice. Tapping a row sends the post id, the cover and
                                // the title, falling back to a numbered label when the title is
                                // blank, then closes the sheet.
                                items(
                                    currentState.items,
                                    key = { it.sourceKey }
                                ) { item ->
                                    BbsPostCardSourceRow(
                                        candidate = item,
                                        onClick = {
                                            onInsert(BbsPostCardInsertPayload(postId = item.postId, title = item.title.ifBlank { "帖子 #${item.postId}" }, coverUrl = item.coverUrl))
                                            onDismiss()
                                        }
                                    )
                                }

                                // The footer shows a spinner while loadingMore is set, otherwise a
                                // load-more button only while pages remain. With page 2 of 2
                                // loaded, neither appears.
                                if (currentState.loadingMore) {
                                    item {
                                        Box(
                                            modifier = Modifier.fillMaxWidth().padding(vertical = 14.dp),
                                            contentAlignment = Alignment.Center
                                        ) {
                                            CircularProgressIndicator(
                                                modifier = Modifier.size(20.dp),
                                                color = colors.buttonPrimary,
                                                strokeWidth = 2.dp
                                            )
                                        }
                                    }
                                } else if (currentState.currentPage < currentState.totalPages) {
                                    item {
                                        // Asks for the page after the last one stored. loadSource
                                        // refuses the request if that page would pass totalPages.
                                        TextButton(
                                            onClick = {
                                                loadSource(
                                                    selectedTab,
                                                    currentState.currentPage + 1
                                                )
                                            },
                                            modifier = Modifier.fillMaxWidth()
                                        ) {
                                            Text(text = "加载更多", color = colors.buttonPrimary)
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Selection swaps both the background and the text colour. clickable comes before padding, so the
 * whole padded chip reacts to taps.
 */
@Composable
internal fun BbsPostCardTabButton(
    label: String,
    selected: Boolean,
    onClick: () -> Unit
) {
    val colors = LocalAppColors.current
    Box(
        modifier = Modifier
            .clip(RoundedCornerShape(18.dp))
            .background(if (selected) colors.buttonPrimary else colors.card)
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 8.dp)
    ) {
        Text(
            text = label,
            color = if (selected) colors.buttonOnPrimary else colors.textSecondary,
            fontSize = 13.sp,
            fontWeight = FontWeight.Medium
        )
    }
}

/**
 * The cover and its gap appear only for a non-blank coverUrl, so rows without a cover start flush
 * with the text. The title uses the same numbered fallback as the insert payload, so the shown
 * title and the inserted title match.
 */
@Composable
internal fun BbsPostCardSourceRow(
    candidate: BbsPostCardCandidate,
    onClick: () -> Unit
) {
    val colors = LocalAppColors.current
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        if (candidate.coverUrl.isNotBlank()) {
            AsyncImage(
                model = candidate.coverUrl,
                contentDescription = candidate.title,
                modifier = Modifier
                    .size(56.dp)
                    .clip(RoundedCornerShape(10.dp))
                    .background(colors.card),
                contentScale = ContentScale.Crop
            )
            Spacer(modifier = Modifier.width(12.dp))
        }
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = candidate.title.ifBlank { "帖子 #${candidate.postId}" },
                color = colors.textPrimary,
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold,
                lineHeight = 21.sp,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis
            )
            // The snippet and the spacer above it are both left out when contentText is blank.
            if (candidate.contentText.isNotBlank()) {
                Spacer(modifier = Modifier.height(4.dp))
                Text(
                    text = candidate.contentText,
                    color = colors.textHint,
                    fontSize = 12.sp,
                    lineHeight = 18.sp,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis
                )
            }
            Spacer(modifier = Modifier.height(6.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                // A blank or missing nickname falls back to a fixed placeholder label.
                Text(
                    text = candidate.authorName.ifBlank { "书友" },
                    color = colors.textHint,
                    fontSize = 11.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                // The separator dot is added only when a time exists, so rows without a time show
                // the author name alone.
                if (candidate.timeText.isNotBlank()) {
                    Text(
                        text = " · ${candidate.timeText}",
                        color = colors.textHint,
                        fontSize = 11.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                }
                // The weighted spacer pushes the like and reply counters to the right edge.
                Spacer(modifier = Modifier.weight(1f))
                BbsPostCardStat(Icons.Outlined.ThumbUp, candidate.likeCount)
                Spacer(modifier = Modifier.width(8.dp))
                BbsPostCardStat(Icons.Outlined.ChatBubbleOutline, candidate.replyCount)
            }
        }
    }
}

/**
 * The icon has no content description, so accessibility services read only the number.
 */
@Composable
internal fun BbsPostCardStat(
    icon: ImageVector,
    value: Int
) {
    val colors = LocalAppColors.current
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(2.dp)) {
        Icon(icon, contentDescription = null, modifier = Modifier.size(13.dp), tint = colors.textHint)
        Text(text = value.toString(), color = colors.textHint, fontSize = 11.sp)
    }
}

/**
 * Runs in Dispatchers.IO and returns null for every failure: not logged in, a blank token, no
 * reply, a code other than 0 (a missing code reads as -1), data that is not a map, or any
 * exception. loadSource shows all of these as the same message. A missing list yields an empty
 * result rather than null.
 */
internal suspend fun fetchBbsPostCardSource(
    source: BbsPostCardSourceTab,
    page: Int
): BbsPostCardListResult? {
    return withContext(Dispatchers.IO) {
        try {
            if (!UserSession.isLoggedIn || UserSession.token.isBlank()) {
                return@withContext null
            }
            val baseUrl = "http://203.0.113.10:54726/api/app/an/a/api/bbs/"
            // Each tab maps to its own endpoint under the same base path, and all tabs send the
            // same parameter set.
            val api = when (source) {
                BbsPostCardSourceTab.MY_POSTS -> "bbs_post_my.php"
                BbsPostCardSourceTab.HISTORY -> "bbs_history_list.php"
                BbsPostCardSourceTab.COLLECTS -> "bbs_collect_list.php"
            }
            val params = mapOf(
                "token" to UserSession.token,
                "merchant_id" to AppConfig.MERCHANT_ID,
                "site_id" to AppConfig.SITE_ID,
                "page" to page,
                "page_size" to BBS_POST_CARD_PAGE_SIZE
            )
            val resp = bbsPostCardHttpPost("$baseUrl$api", params)
                ?: return@withContext null
            if (anyInt(resp["code"], -1) != 0) return@withContext null
            // as? only checks for a Map or a List, not their element types. An entry that is not a
            // map fails with a ClassCastException when it reaches parseBbsPostCardCandidate, and
            // the catch below turns the whole page into null.
            val data = resp["data"] as? Map<String, Any?> ?: return@withContext null
            val listRaw = data["list"] as? List<Map<String, Any?>> ?: emptyList()
            val list = listRaw.mapNotNull { parseBbsPostCardCandidate(source, it) }
            // A missing total_pages counts as 1, so the list then shows no load-more button.
            val totalPages = anyInt(data["total_pages"], 1)
            BbsPostCardListResult(list, totalPages)
        } catch (_: Exception) {
            null
        }
    }
}

/**
 * Returns null to drop an entry whose post_id is missing, not numeric, or not positive. For
 * MY_POSTS, an entry whose status is anything but 1 is also dropped; a missing status counts as 1.
 * The other tabs keep entries of any status.
 */
internal fun parseBbsPostCardCandidate(
    source: BbsPostCardSourceTab,
    post: Map<String, Any?>
): BbsPostCardCandidate? {
    val postId = anyLong(post["post_id"], 0L)
    if (postId <= 0L) return null
    val status = anyInt(post["status"], 1)
    if (source == BbsPostCardSourceTab.MY_POSTS && status != 1) return null
    // When author is missing or not a map, authorName becomes blank and the row shows its
    // placeholder name.
    val author = post["author"] as? Map<String, Any?>
    // The first non-blank field wins. HISTORY uses view_time only. COLLECTS tries collect_time,
    // then updatetime, then createtime. MY_POSTS tries last_edit_time, then the same two. A
    // timestamp sent as a number reads as blank through stringValue, so the chain moves on to the
    // next field.
    val timeText = when (source) {
        BbsPostCardSourceTab.HISTORY -> stringValue(post["view_time"])
        BbsPostCardSourceTab.COLLECTS ->
            stringValue(post["collect_time"]).ifBlank {
                stringValue(post["updatetime"]).ifBlank { stringValue(post["createtime"]) }
            }
        else ->
            stringValue(post["last_edit_time"]).ifBlank {
                stringValue(post["updatetime"]).ifBlank { stringValue(post["createtime"]) }
            }
    }
    return BbsPostCardCandidate(
        source = source,
        postId = postId,
        title = stringValue(post["title"]),
        coverUrl = stringValue(post["cover_url"]),
        contentText = stringValue(post["content_text"]),
        authorName = stringValue(author?.get("nickname")),
        timeText = timeText,
        likeCount = anyInt(post["like_count"], 0),
        replyCount = anyInt(post["reply_count"], 0)
    )
}

/**
 * fetchBbsPostCardSource calls this inside Dispatchers.IO and treats a null reply as a failed
 * load.
 */
internal fun bbsPostCardHttpPost(url: String, params: Map<String, Any>): Map<String, Any?>? {
    return SecureRequestHelper.postEncryptedBlocking(
        url,
        params,
        SecureRequestHelper.Options(30000, 60000, "bbsPostCardPost")
    )
}

/**
 * Numbers convert with toLong, so 3.9 becomes 3. Strings parse strictly: "42" gives 42, while "
 * 42" or "4.2" give the default.
 */
internal fun anyLong(value: Any?, default: Long): Long = when (value) {
    is Number -> value.toLong()
    is String -> value.toLongOrNull() ?: default
    else -> default
}

/**
 * Same rules as anyLong. toInt on a Long keeps only its low 32 bits, and a string outside Int
 * range gives the default.
 */
internal fun anyInt(value: Any?, default: Int): Int = when (value) {
    is Number -> value.toInt()
    is String -> value.toIntOrNull() ?: default
    else -> default
}

/**
 * Only real strings pass through, so null, the number 123 or a map all become an empty string.
 */
internal fun stringValue(value: Any?): String = (value as? String).orEmpty()
