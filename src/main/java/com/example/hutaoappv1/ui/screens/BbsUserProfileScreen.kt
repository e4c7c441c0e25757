/*
 * Shows a book-circle user's profile page. fetchBbsUserProfile loads the user, their growth stats
 * and one page of posts. BbsUserProfileScreen keeps that result, the post list and the paging
 * counters in state remembered per uid. The first page loads in a LaunchedEffect keyed by uid and
 * refreshKey. Later pages are appended through loadMoreUserPosts, which shares isLoadingMore,
 * currentPage and totalPages with the list footer. The header offers a friend request and a direct
 * chat to anyone but the viewer. The friend dialog hands refreshKey to applyFriendRequest, and any
 * change to that key reloads from page 1.
 */
package com.example.hutaoappv1.ui.screens

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.TextButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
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
import com.example.hutaoappv1.ChatRoute
import com.example.hutaoappv1.PostDetailRoute
import com.example.hutaoappv1.im.rememberImRepository
import com.example.hutaoappv1.ui.theme.textHint
import com.example.hutaoappv1.ui.theme.textSecondary
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal val BbsUserBlue = Color(0xFF3B82F6)

/** A book-circle user's profile, opened from the book circle's user links. */
internal data class BbsUserProfileRoute(val uid: String) : AppRoute {
    // Connects the screen's callbacks to the navigator: back pops, and a post or a chat pushes its
    // route.
    @Composable
    override fun Content(nav: AppNavigator) = BbsUserProfileScreen(
        uid = uid,
        onBack = { nav.pop() },
        onNavigateToPostDetail = { nav.push(PostDetailRoute(it)) },
        onNavigateToChat = { nav.push(ChatRoute(it)) }
    )
}

/**
 * Turns one raw post map into a BbsUserPostItem. Missing numbers become 0 and missing text becomes
 * empty, and the author is read from its nested map.
 */
private fun parseUserPost(map: Map<String, Any?>): BbsUserPostItem = with(BbsModerationApi) {
    val author = bbsMap(map, "author")
    BbsUserPostItem(
        postId = long(map, "post_id", 0L), title = string(map, "title"), coverUrl = string(map, "cover_url"),
        contentText = string(map, "content_text"), viewCount = int(map, "view_count", 0), likeCount = int(map, "like_count", 0),
        replyCount = int(map, "reply_count", 0), collectCount = int(map, "collect_count", 0), isTop = bool(map, "is_top"),
        isEssence = bool(map, "is_essence"), createTime = string(map, "createtime"), updateTime = string(map, "updatetime"),
        author = BbsUserPostAuthor(string(author, "uid"), string(author, "nickname"), string(author, "avatar")),
        tags = bbsMapList(map, "tags").map { BbsUserPostTag(int(it, "id", 0), string(it, "name")) }
    )
}

/** bbs_user_profile.php (name inferred): a user's info, growth and one page of their posts. */
internal suspend fun fetchBbsUserProfile(context: Context, uid: String, page: Int, sortType: String): BbsUserProfilePage? {
    // Asks for 20 posts per page. A failed call returns null, which the screen shows as a load
    // failure.
    val data = bbsCall(context, "bbs_user_profile.php", mapOf("uid" to uid, "page" to page, "page_size" to 20, "sort_type" to sortType)) ?: return null
    return with(BbsModerationApi) {
        val user = bbsMap(data, "user")
        val profile = bbsMap(data, "profile")
        val posts = bbsMap(data, "posts")
        // A missing level defaults to 1. next_level_exp stays null when the key is absent, so the
        // header then shows no target. The posts page and sort type fall back to the requested
        // values.
        BbsUserProfilePage(
            user = BbsUserProfileUser(string(user, "uid"), string(user, "nickname"), string(user, "avatar"), bool(user, "is_self"),
                string(user, "relation"), string(user, "display_name"), int(user, "level", 1), bool(user, "is_permanent_member")),
            profile = BbsUserGrowthProfile(int(profile, "growth_level", 1), int(profile, "growth_exp", 0),
                profile["next_level_exp"]?.let { int(profile, "next_level_exp", 0) }, int(profile, "post_count", 0),
                int(profile, "essence_post_count", 0), int(profile, "reply_count", 0), int(profile, "liked_count", 0), int(profile, "collected_count", 0)),
            posts = BbsUserPostsPage(int(posts, "total", 0), int(posts, "page", page), int(posts, "total_pages", 1),
                string(posts, "sort_type").ifBlank { sortType }, bbsMapList(posts, "list").map { parseUserPost(it) })
        )
    }
}

/**
 * Appends the next page of posts, always in "latest" order.
 */
private fun loadMoreUserPosts(
    scope: CoroutineScope,
    isLoadingMore: MutableState<Boolean>,
    currentPage: MutableIntState,
    totalPages: MutableIntState,
    context: Context,
    uid: String,
    posts: MutableState<List<BbsUserPostItem>>
) {
    // Does nothing while a load is running or once the last known page is reached. This stops
    // overlapping requests for the same page.
    if (isLoadingMore.value || currentPage.intValue >= totalPages.intValue) return
    isLoadingMore.value = true
    scope.launch {
        // On a null result nothing changes except the loading flag, so currentPage stays put and
        // the next call retries the same page.
        fetchBbsUserProfile(context, uid, currentPage.intValue + 1, "latest")?.let { page ->
            val known = posts.value.map { it.postId }.toSet()
            // Drops ids already shown. If a new post shifts page 1, page 2 can repeat its last
            // entry, and the list's items are keyed by postId, which must not repeat.
            posts.value = posts.value + page.posts.list.filterNot { it.postId in known }
            currentPage.intValue += 1
            // totalPages is taken from each answer, so a user who posts more while the list is
            // open can extend the paging.
            totalPages.intValue = page.posts.totalPages
        }
        isLoadingMore.value = false
    }
}

/** A book-circle user: info, growth stats, their posts, and a message to them. */
@Composable
fun BbsUserProfileScreen(
    uid: String,
    onBack: () -> Unit,
    onNavigateToPostDetail: (Long) -> Unit,
    onNavigateToChat: (String) -> Unit
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val repository = rememberImRepository()
    // All of this state is keyed by uid, so opening another user resets the list, the counters and
    // the dialog.
    val page = remember(uid) { mutableStateOf<BbsUserProfilePage?>(null) }
    val posts = remember(uid) { mutableStateOf(emptyList<BbsUserPostItem>()) }
    val currentPage = remember(uid) { mutableIntStateOf(1) }
    val totalPages = remember(uid) { mutableIntStateOf(1) }
    val isLoadingMore = remember(uid) { mutableStateOf(false) }
    val loadFailed = remember(uid) { mutableStateOf(false) }
    val applying = remember(uid) { mutableStateOf(false) }
    val applyMessage = remember(uid) { mutableStateOf("") }
    val showApplyDialog = remember(uid) { mutableStateOf(false) }
    val refreshKey = remember(uid) { mutableIntStateOf(0) }
    val listState = rememberLazyListState()
    // Runs on entry and whenever refreshKey changes. Page 1 replaces the whole list and the
    // counters. loadFailed is only ever set to true here.
    LaunchedEffect(uid, refreshKey.intValue) {
        val result = fetchBbsUserProfile(context, uid, 1, "latest")
        if (result == null) loadFailed.value = true else {
            page.value = result
            posts.value = result.posts.list
            currentPage.intValue = 1
            totalPages.intValue = result.posts.totalPages
        }
    }
    // The action handed to LoadMoreOnScrollEnd, which shares the same three states that
    // loadMoreUserPosts checks.
    LoadMoreOnScrollEnd(listState, isLoadingMore, currentPage, totalPages) {
        loadMoreUserPosts(scope, isLoadingMore, currentPage, totalPages, context, uid, posts)
    }
    Column(Modifier.fillMaxSize()) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回") }
            // Shows a fixed fallback title until the profile has loaded.
            Text(page.value?.user?.nickname ?: "用户主页", fontSize = 18.sp, fontWeight = FontWeight.Bold)
        }
        val profilePage = page.value
        LazyColumn(state = listState, modifier = Modifier.fillMaxSize()) {
            // Before the profile arrives, the list holds only a failed or a loading item. The
            // early return keeps the header and the post items out.
            if (profilePage == null) {
                if (loadFailed.value) item(key = "failed") { BbsScreenUi.InlineEmptyState("用户信息加载失败") }
                else item(key = "loading", content = ComposableSingletonsBbsUserProfileScreenKt.lambda_534566458)
                return@LazyColumn
            }
            item(key = "head") {
                val user = profilePage.user
                val growth = profilePage.profile
                Column(Modifier.fillMaxWidth().padding(16.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        LetterIcon(user.nickname, user.avatar, 48)
                        Spacer(Modifier.width(12.dp))
                        Column(Modifier.weight(1f)) {
                            Text(user.displayName.ifBlank { user.nickname }, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                            // With growth level 3, 120 exp and a next-level target of 200 this
                            // reads "书圈 Lv.3  经验 120 / 200". With no target it stops after 120.
                            Text("书圈 Lv.${growth.growthLevel}  经验 ${growth.growthExp}" + (growth.nextLevelExp?.let { " / $it" } ?: ""), fontSize = 12.sp, color = textSecondary)
                        }
                        // Neither button is shown on the viewer's own profile. The friend button
                        // is hidden once relation is "friend", while the message button stays.
                        if (!user.isSelf) {
                            if (user.relation != "friend") OutlinedButton(onClick = { showApplyDialog.value = true }) { Text("加好友") }
                            Spacer(Modifier.width(6.dp))
                            // openDirectChat runs in the screen's scope, so leaving the screen
                            // cancels it.
                            Button(onClick = { scope.launch { openDirectChat(repository, profilePage, context, onNavigateToChat) } }) { Text("发消息") }
                        }
                    }
                    Row(Modifier.fillMaxWidth().padding(top = 12.dp), horizontalArrangement = Arrangement.SpaceBetween) {
                        // The five counts come from the growth profile, not from the loaded post
                        // list, so they can exceed the posts shown.
                        listOf("帖子" to growth.postCount, "精华" to growth.essencePostCount, "回复" to growth.replyCount,
                            "获赞" to growth.likedCount, "被收藏" to growth.collectedCount).forEach { (label, count) ->
                            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                                Text("$count", fontWeight = FontWeight.SemiBold)
                                Text(label, fontSize = 12.sp, color = textHint)
                            }
                        }
                    }
                }
            }
            item(key = "posts_title") { SectionTitle("发布的帖子") }
            val list = posts.value
            if (list.isEmpty()) item(key = "posts_empty") { BbsScreenUi.InlineEmptyState("还没有发布帖子") }
            // Items are keyed by postId, which the de-duplication in loadMoreUserPosts keeps
            // unique.
            items(list.size, key = { list[it].postId }) { BbsUserPostsItemContent(list, it, onNavigateToPostDetail) }
            when {
                isLoadingMore.value -> item(key = "footer_loading", content = ComposableSingletonsBbsUserProfileScreenKt.lambda_n2088457821)
                list.isNotEmpty() && currentPage.intValue >= totalPages.intValue -> item(key = "footer_end", content = ComposableSingletonsBbsUserProfileScreenKt.lambda_1547443394)
            }
            item(key = "footer_space", content = ComposableSingletonsBbsUserProfileScreenKt.lambda_n1023540483)
        }
    }
    val profilePage = page.value
    // The dialog needs the loaded profile, which applyFriendRequest receives.
    if (showApplyDialog.value && profilePage != null) {
        AlertDialog(
            onDismissRequest = { showApplyDialog.value = false },
            title = ComposableSingletonsBbsUserProfileScreenKt.lambda_2083979194,
            text = { OutlinedTextField(value = applyMessage.value, onValueChange = { applyMessage.value = it.take(50) }, placeholder = { Text("验证消息") }) },
            confirmButton = {
                TextButton(
                    enabled = !applying.value,
                    onClick = {
                        scope.launch(Dispatchers.Main) {
                            applyFriendRequest(repository, profilePage, context, applying, applyMessage, refreshKey)
                            showApplyDialog.value = false
                        }
                    },
                    content = ComposableSingletonsBbsUserProfileScreenKt.lambda_n1469746911
                )
            },
            dismissButton = { TextButton(onClick = { showApplyDialog.value = false }) { Text("取消") } }
        )
    }
}

/**
 * Loading, footer and end-text wrappers that delegate to BbsScreenUi.
 */
@Composable
internal fun BbsUserListLoading() = BbsScreenUi.FooterLoading()

@Composable
internal fun BbsUserFooterLoading() = BbsScreenUi.FooterLoading()

@Composable
internal fun BbsUserEndText() = BbsScreenUi.FooterEndText()

/** One post of a user's list: badges, title, excerpt and counts. */
@Composable
internal fun BbsUserPostRow(item: BbsUserPostItem, onClick: () -> Unit) {
    // One card per post. Its time is relative to the post's creation time, not its update time.
    Surface(onClick = onClick, shape = RoundedCornerShape(10.dp), tonalElevation = 1.dp, modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp)) {
        Column(Modifier.padding(12.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                if (item.isTop) Badge("置顶")
                if (item.isEssence) Badge("精华")
                Text(item.title, fontSize = 16.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
            if (item.contentText.isNotBlank()) Text(item.contentText, fontSize = 14.sp, color = textSecondary, maxLines = 2, overflow = TextOverflow.Ellipsis)
            Text("${BbsScreenApi.formatListRelativeTime(item.createTime)}  浏览 ${item.viewCount}  赞 ${item.likeCount}  回复 ${item.replyCount}", fontSize = 12.sp, color = textHint)
        }
    }
}
