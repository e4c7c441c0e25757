/*
 * Holds the book circle's post detail screen and the network layer it shares with the mine
 * screens. bbsCall is the single gateway: it checks the session, adds the token and site ids, and
 * posts on the IO dispatcher. It yields the "data" map, or null after toasting the server's
 * message, and the fetch and action functions map that into typed results.
 * BookCirclePostDetailScreen keeps its state in remembered values. It reloads the post and first
 * reply page whenever refreshToken is bumped, pages replies on scroll, and broadcasts changes
 * through BookCirclePostSyncStore. SubReplySheet repeats this for the replies under one root
 * reply.
 */
package com.example.hutaoappv1.ui.screens

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.foundation.layout.aspectRatio
import android.media.MediaPlayer
import android.view.SurfaceView
import coil.compose.AsyncImage
import androidx.compose.runtime.Composer
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.internal.ComposableLambda
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import com.example.hutaoappv1.ui.screens.messages.MessagesLocalMediaItem
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.hutaoappv1.config.AppConfig
import com.example.hutaoappv1.data.model.UserSession
import com.example.hutaoappv1.security.SecurityManager
import com.example.hutaoappv1.ui.theme.textHint
import com.example.hutaoappv1.ui.theme.textSecondary
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// ---- calls (POST api/app/an/a/api/bbs/bbs_<thing>.php, like the ones BbsScreenApi names) ----

internal const val BBS_API = "http://203.0.113.10:54726/api/app/an/a/api/bbs/"

/**
 * Sends one logged-in call and returns its data map (an empty map when the answer has none), or
 * null with the server's message as a toast. Without a session nothing is sent and "请先登录" shows.
 */
internal suspend fun bbsCall(context: Context, name: String, params: Map<String, Any?>, toastErrors: Boolean = true): Map<String, Any?>? =
    withContext(Dispatchers.IO) {
        // Every failure below ends in null: no session, no response, a non-zero code or a thrown
        // exception. Callers treat null as nothing to show.
        try {
            // Checked on every call, so a logged-out or blank-token session sends no request. The
            // toast is posted on the main thread because this block runs on IO.
            if (!UserSession.isLoggedIn || UserSession.token.isBlank()) {
                withContext(Dispatchers.Main) { bbsToast(context, "请先登录") }
                return@withContext null
            }
            // The common fields come first and params is added with +, so a key in params replaces
            // a common field of the same name.
            val response = BbsScreenApi.bbsPost(
                BBS_API + name,
                mapOf("token" to UserSession.token, "merchant_id" to AppConfig.MERCHANT_ID, "site_id" to AppConfig.SITE_ID) + params
            ) ?: return@withContext null
            // Only code 0 is success. A missing code reads as -1 and is treated as an error.
            if (BbsModerationApi.int(response, "code", -1) != 0) {
                val message = BbsModerationApi.string(response, "message")
                // toastErrors lets a caller keep server errors silent, and a blank message never
                // shows a toast.
                if (toastErrors && message.isNotBlank()) withContext(Dispatchers.Main) { bbsToast(context, message) }
                return@withContext null
            }
            // Success without a "data" map yields an empty map, not null. Callers that only need
            // success, such as delete and report, still see it succeed.
            @Suppress("UNCHECKED_CAST")
            (response["data"] as? Map<String, Any?>) ?: emptyMap()
        } catch (e: Exception) {
            // Exceptions are only logged through devLog, with no toast.
            SecurityManager.devLog("bbsCall $name: ${e.message}")
            null
        }
    }

/**
 * Missing keys, non-list values and list entries that are not maps all collapse to fewer or no
 * items, so parsers can iterate without checks.
 */
@Suppress("UNCHECKED_CAST")
internal fun bbsMapList(map: Map<String, Any?>, key: String): List<Map<String, Any?>> =
    (map[key] as? List<*>)?.filterIsInstance<Map<String, Any?>>() ?: emptyList()

/**
 * Returns an empty map for a missing or non-map value, so field reads on it fall back to
 * BbsModerationApi's defaults.
 */
@Suppress("UNCHECKED_CAST")
internal fun bbsMap(map: Map<String, Any?>, key: String): Map<String, Any?> = map[key] as? Map<String, Any?> ?: emptyMap()

/**
 * Defaults keep partial blocks renderable: a blank type becomes "text", a blank alignment
 * "center", and a missing scale 100 percent. toRequestMap writes the same field names back, so a
 * parsed block can be sent again unchanged.
 */
internal fun parseContentBlock(map: Map<String, Any?>): ContentBlock = with(BbsModerationApi) {
    ContentBlock(
        type = string(map, "type").ifBlank { "text" },
        text = string(map, "text"),
        fileId = string(map, "file_id"),
        fileUrl = string(map, "file_url"),
        coverFileId = string(map, "cover_file_id"),
        coverUrl = string(map, "cover_url"),
        imageScalePercent = int(map, "image_scale_percent", 100),
        imageAlign = string(map, "image_align").ifBlank { "center" },
        title = string(map, "title"),
        bookId = long(map, "book_id", 0L),
        articleId = long(map, "article_id", 0L),
        postId = long(map, "post_id", 0L)
    )
}

/** A block as the server takes it back (publish, reply). */
internal fun ContentBlock.toRequestMap(): Map<String, Any?> = mapOf(
    "type" to type, "text" to text, "file_id" to fileId, "file_url" to fileUrl, "cover_file_id" to coverFileId,
    "cover_url" to coverUrl, "image_scale_percent" to imageScalePercent, "image_align" to imageAlign,
    "title" to title, "book_id" to bookId, "article_id" to articleId, "post_id" to postId
)

/**
 * Missing user fields read as blank strings.
 */
private fun parseReplyUser(map: Map<String, Any?>): ReplyUser = with(BbsModerationApi) {
    ReplyUser(string(map, "uid"), string(map, "nickname"), string(map, "avatar"))
}

/**
 * Recursive: sub_replies_preview entries are parsed by this same function, so previews have the
 * full reply shape. reply_to_user is null unless the key holds a map. author always yields a
 * ReplyUser, blank when absent.
 */
internal fun parseReply(map: Map<String, Any?>): ReplyItem = with(BbsModerationApi) {
    ReplyItem(
        replyId = long(map, "reply_id", 0L),
        rootReplyId = long(map, "root_reply_id", 0L),
        parentId = long(map, "parent_id", 0L),
        replyToReplyId = long(map, "reply_to_reply_id", 0L),
        replyToUid = string(map, "reply_to_uid"),
        content = bbsMapList(map, "content").map { parseContentBlock(it) },
        contentText = string(map, "content_text"),
        likeCount = int(map, "like_count", 0),
        replyCount = int(map, "reply_count", 0),
        isPostAuthor = bool(map, "is_post_author"),
        isTop = bool(map, "is_top"),
        topTime = string(map, "top_time"),
        canTopReply = bool(map, "can_top_reply"),
        createTime = string(map, "create_time"),
        locationText = string(map, "location_text"),
        author = parseReplyUser(bbsMap(map, "author")),
        replyToUser = (map["reply_to_user"] as? Map<*, *>)?.let { parseReplyUser(bbsMap(map, "reply_to_user")) },
        isLiked = bool(map, "is_liked"),
        subReplyTotal = int(map, "sub_reply_total", 0),
        subRepliesPreview = bbsMapList(map, "sub_replies_preview").map { parseReply(it) }
    )
}

/** bbs_post_detail.php (name inferred). */
internal suspend fun fetchPostDetail(context: Context, postId: Long): PostDetailData? {
    // The answer's post_id wins, with the requested id as fallback. isLocked is taken as the
    // server sends it, while readLevelMin and myGrowthLevel only feed the locked notice.
    val data = bbsCall(context, "bbs_post_detail.php", mapOf("post_id" to postId)) ?: return null
    return with(BbsModerationApi) {
        val author = bbsMap(data, "author")
        PostDetailData(
            postId = long(data, "post_id", postId),
            parentCateId = int(data, "parent_cate_id", 0),
            cateId = int(data, "cate_id", 0),
            parentCateName = string(data, "parent_cate_name"),
            cateName = string(data, "cate_name"),
            title = string(data, "title"),
            coverFileId = string(data, "cover_file_id"),
            coverUrl = string(data, "cover_url"),
            content = bbsMapList(data, "content").map { parseContentBlock(it) },
            contentText = string(data, "content_text"),
            isLocked = bool(data, "is_locked"),
            readLevelMin = int(data, "read_level_min", 1),
            myGrowthLevel = int(data, "my_growth_level", 1),
            viewCount = int(data, "view_count", 0),
            likeCount = int(data, "like_count", 0),
            replyCount = int(data, "reply_count", 0),
            collectCount = int(data, "collect_count", 0),
            isTop = bool(data, "is_top"),
            isEssence = bool(data, "is_essence"),
            isLiked = bool(data, "is_liked"),
            isCollected = bool(data, "is_collected"),
            createTime = string(data, "createtime"),
            updateTime = string(data, "updatetime"),
            author = DetailAuthor(string(author, "uid"), string(author, "nickname"), string(author, "avatar")),
            tags = bbsMapList(data, "tags").map { DetailTag(int(it, "id", 0), string(it, "name")) },
            books = bbsMapList(data, "books").map { DetailBook(long(it, "book_id", 0L), long(it, "article_id", 0L), string(it, "title"), string(it, "cover_url")) }
        )
    }
}

/** bbs_reply_list.php (name inferred): the root replies of a post, a page at a time. */
internal suspend fun fetchReplyList(context: Context, postId: Long, page: Int, locateReplyId: Long = 0L): ReplyListResult? {
    val params = mutableMapOf<String, Any?>("post_id" to postId, "page" to page, "page_size" to 20)
    // The locate id is sent only when positive, so 0 means plain paging.
    if (locateReplyId > 0) params["locate_reply_id"] = locateReplyId
    val data = bbsCall(context, "bbs_reply_list.php", params) ?: return null
    return with(BbsModerationApi) {
        // locate_reply is parsed only when the server sends a map. Otherwise locateReply stays
        // null and the detail screen does not scroll.
        val locate = (data["locate_reply"] as? Map<*, *>)?.let { bbsMap(data, "locate_reply") }
        ReplyListResult(
            list = bbsMapList(data, "list").map { parseReply(it) },
            totalPages = int(data, "total_pages", 1),
            canTopReply = bool(data, "can_top_reply"),
            locateReply = locate?.let {
                // A blank target_type becomes null. The detail screen scrolls to rootReplyId when
                // it is positive, otherwise to targetReplyId.
                LocateReplyInfo(long(it, "requested_reply_id", 0L), bool(it, "is_matched"), long(it, "target_reply_id", 0L),
                    string(it, "target_type").ifBlank { null }, long(it, "root_reply_id", 0L), bool(it, "is_pinned"))
            }
        )
    }
}

/** bbs_sub_reply_list.php (name inferred): the replies under one root reply. */
internal suspend fun fetchSubReplies(context: Context, rootReplyId: Long, page: Int): ReplyListResult? {
    // Sub-replies page like root replies, 20 at a time, and a missing total_pages counts as one
    // page.
    val data = bbsCall(context, "bbs_sub_reply_list.php", mapOf("root_reply_id" to rootReplyId, "page" to page, "page_size" to 20)) ?: return null
    return ReplyListResult(bbsMapList(data, "list").map { parseReply(it) }, BbsModerationApi.int(data, "total_pages", 1))
}

/** bbs_like.php: targetType 1 post, 2 reply. */
internal suspend fun toggleLike(context: Context, targetType: Int, targetId: Long, shouldLike: Boolean): LikeActionResult? {
    // action 1 likes and 0 unlikes, and targetType picks post or reply.
    val data = bbsCall(context, "bbs_like.php", mapOf("target_type" to targetType, "target_id" to targetId, "action" to if (shouldLike) 1 else 0)) ?: return null
    // The new like state comes from the answer only when is_liked is a real boolean; otherwise the
    // requested state is assumed. A missing like_count reads as 0.
    return LikeActionResult(
        BbsModerationApi.long(data, "target_id", targetId),
        BbsModerationApi.int(data, "like_count", 0),
        (data["is_liked"] as? Boolean) ?: shouldLike
    )
}

/** bbs_collect.php (name inferred). */
internal suspend fun togglePostCollect(context: Context, postId: Long, collect: Boolean): CollectActionResult? {
    // action 1 collects and 0 removes the collect. post_id falls back to the id sent.
    val data = bbsCall(context, "bbs_collect.php", mapOf("post_id" to postId, "action" to if (collect) 1 else 0)) ?: return null
    return CollectActionResult(
        BbsModerationApi.long(data, "post_id", postId),
        BbsModerationApi.int(data, "collect_count", 0),
        BbsModerationApi.bool(data, "is_collected")
    )
}

/**
 * bbs_reply_publish.php (name inferred). replyId is the reply answered (0: the post itself), parentId
 * the one the server hangs it under; [blocks] carries media when the reply has any.
 */
internal suspend fun publishReply(
    context: Context,
    postId: Long,
    content: String,
    replyId: Long = 0L,
    parentId: Long = replyId,
    blocks: List<ContentBlock>? = null
): PublishResult? {
    // Without blocks, the plain content becomes one text block, so the request always carries a
    // block list.
    val body = blocks ?: listOf(ContentBlock(type = "text", text = content))
    // Blocks go out through toRequestMap, which uses the field names parseContentBlock reads.
    val data = bbsCall(context, "bbs_reply_publish.php", mapOf(
        "post_id" to postId, "reply_id" to replyId, "parent_id" to parentId,
        "content" to body.map { it.toRequestMap() }
    )) ?: return null
    // Only the rewards come back: postId is the one sent and coverUrl is left blank.
    val result = PublishResult(
        postId = postId,
        pointsReward = BbsModerationApi.int(data, "points_reward", 0),
        expReward = BbsModerationApi.int(data, "exp_reward", 0),
        coverUrl = ""
    )
    // The reward toast runs on the main thread before the result is returned.
    withContext(Dispatchers.Main) { showReplyRewardToast(context, result.pointsReward, result.expReward) }
    return result
}

/** bbs_reply_delete.php (name inferred). */
internal suspend fun deleteReply(context: Context, replyId: Long): DeleteReplyResult? {
    val data = bbsCall(context, "bbs_reply_delete.php", mapOf("reply_id" to replyId)) ?: return null
    // reply_id falls back to the id sent, and deleted_count defaults to 1.
    return DeleteReplyResult(BbsModerationApi.long(data, "reply_id", replyId), BbsModerationApi.int(data, "deleted_count", 1))
}

/** bbs_post_delete.php (name inferred). */
internal suspend fun deletePost(context: Context, postId: Long): Boolean {
    // Any non-null answer counts as success, even an empty data map, and only then does the toast
    // show.
    bbsCall(context, "bbs_post_delete.php", mapOf("post_id" to postId)) ?: return false
    withContext(Dispatchers.Main) { DeletePostResultToast(context, null).show() }
    return true
}

/** bbs_reply_top.php (name inferred): pin or unpin a root reply (the post's author). */
internal suspend fun toggleReplyTop(context: Context, replyId: Long, top: Boolean): TopReplyResult? {
    // action 1 pins and 0 unpins. The answer's can_top_reply is returned along with the new pin
    // state.
    val data = bbsCall(context, "bbs_reply_top.php", mapOf("reply_id" to replyId, "action" to if (top) 1 else 0)) ?: return null
    val result = with(BbsModerationApi) { TopReplyResult(long(data, "reply_id", replyId), bool(data, "is_top"), string(data, "top_time"), bool(data, "can_top_reply")) }
    // The toast reports the pin state the server returned, not the one requested.
    withContext(Dispatchers.Main) { showToggleReplyTopState(context, result.isTop) }
    return result
}

/** bbs_report.php (name inferred). */
internal suspend fun submitReport(context: Context, targetType: Int, targetId: Long, reportType: Int, reason: String): Boolean {
    // As with deletePost, any successful answer counts, and the result toast then shows on the
    // main thread.
    bbsCall(context, "bbs_report.php", mapOf("target_type" to targetType, "target_id" to targetId, "report_type" to reportType, "reason" to reason)) ?: return false
    withContext(Dispatchers.Main) { showReportResultToast(context, null) }
    return true
}

/** The report types offered by the report dialog. */
internal val bbsReportTypes = listOf(1 to "垃圾广告", 2 to "色情低俗", 3 to "人身攻击", 4 to "违法违规", 99 to "其他")

// ---- small state accessors the fragments call ----

internal fun setReplyingTo(state: MutableState<ReplyItem?>, value: ReplyItem?) { state.value = value }
/**
 * Each of these accessors reads or writes exactly the one state holder it is given, with no other
 * effect.
 */
internal fun setDeleteReplyTarget(state: MutableState<ReplyItem?>, value: ReplyItem?) { state.value = value }
internal fun setReportDraft(state: MutableState<ReportDraft?>, value: ReportDraft?) { state.value = value }
internal fun readReplies(state: MutableState<List<ReplyItem>>): List<ReplyItem> = state.value
internal fun writeReplies(state: MutableState<List<ReplyItem>>, value: List<ReplyItem>) { state.value = value }
internal fun readRefreshToken(state: MutableIntState): Int = state.intValue
internal fun writeRefreshToken(state: MutableIntState, value: Int) { state.intValue = value }
internal fun isBookCirclePostDetailCanTopReply(state: MutableState<Boolean>): Boolean = state.value
internal fun updateReportDialogSelectedType(state: MutableIntState, value: Int) { state.intValue = value }
internal fun bbsReplyContentBlocks(state: MutableState<List<EditBlock>>): List<EditBlock> = state.value
internal fun setBbsReplyContentBlocks(state: MutableState<List<EditBlock>>, value: List<EditBlock>) { state.value = value }
internal fun bbsReplyMediaBrowserType(state: MutableState<String>): String = state.value

/** Next page of a post's root replies, appended without repeats. */
internal fun CoroutineScope.loadMoreReplies(
    isLoadingMoreReplies: MutableState<Boolean>,
    replyPage: MutableIntState,
    replyTotalPages: MutableIntState,
    context: Context,
    postId: Long,
    replies: MutableState<List<ReplyItem>>,
    canTopReply: MutableState<Boolean>
) {
    // Same guard as the mine lists: no second request while one runs, and none beyond the last
    // known page.
    if (isLoadingMoreReplies.value || replyPage.intValue >= replyTotalPages.intValue) return
    // Set before launch, so a repeated scroll trigger in the same frame is ignored.
    isLoadingMoreReplies.value = true
    launch {
        // No locate id is sent when paging. A failed request keeps the counters, so the same page
        // is retried next time.
        fetchReplyList(context, postId, replyPage.intValue + 1)?.let { result ->
            val known = replies.value.map { it.replyId }.toSet()
            // Replies already present are skipped by replyId. Pages can overlap when replies
            // change meanwhile, and LazyColumn keys must stay unique.
            replies.value = replies.value + result.list.filterNot { it.replyId in known }
            replyPage.intValue += 1
            replyTotalPages.intValue = result.totalPages
            // can_top_reply is refreshed from every page, so the pin buttons follow the server's
            // latest answer.
            canTopReply.value = result.canTopReply
        }
        // Cleared whether or not the page arrived.
        isLoadingMoreReplies.value = false
    }
}

/** Next page of the replies under [rootReply]. */
internal fun loadMoreSubReplies(
    scope: CoroutineScope,
    isLoadingMore: MutableState<Boolean>,
    page: MutableIntState,
    totalPages: MutableIntState,
    context: Context,
    rootReply: ReplyItem,
    replies: MutableState<List<ReplyItem>>
) = scope.loadMore(isLoadingMore, page, totalPages, context, rootReply.replyId, replies)

/** Next page of the replies under the root reply [rootReplyId]. */
internal fun CoroutineScope.loadMore(
    isLoadingMore: MutableState<Boolean>,
    page: MutableIntState,
    totalPages: MutableIntState,
    context: Context,
    rootReplyId: Long,
    replies: MutableState<List<ReplyItem>>
) {
    // Same paging rules as loadMoreReplies, against the sub-reply endpoint and without the pin
    // flag.
    val scope = this
    if (isLoadingMore.value || page.intValue >= totalPages.intValue) return
    isLoadingMore.value = true
    scope.launch {
        fetchSubReplies(context, rootReplyId, page.intValue + 1)?.let { result ->
            val known = replies.value.map { it.replyId }.toSet()
            replies.value = replies.value + result.list.filterNot { it.replyId in known }
            page.intValue += 1
            totalPages.intValue = result.totalPages
        }
        isLoadingMore.value = false
    }
}

// ---- screens ----

/**
 * A post: its content blocks, like, collect, share, the author's edit and delete, report, the
 * moderator menu, and its replies (paging, like, pin, delete, report, the sub-reply sheet).
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun BookCirclePostDetailScreen(
    postId: Long,
    onBack: () -> Unit,
    onNavigateToLogin: () -> Unit,
    onOpenUserProfile: (uid: String) -> Unit,
    onNavigateToPostDetail: (postId: String) -> Unit,
    onNavigateToReader: (bookId: Long, postId: String, env: String) -> Unit,
    onNavigateToBookDetail: (bookId: Long) -> Unit,
    onEditPost: (postId: Long) -> Unit,
    onSharePost: ((PostDetailData) -> Unit)? = null,
    locateReplyId: Long = 0L
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val detail = remember { mutableStateOf<PostDetailData?>(null) }
    val loadError = remember { mutableStateOf<String?>(null) }
    val replies = remember { mutableStateOf(emptyList<ReplyItem>()) }
    val replyPage = remember { mutableIntStateOf(1) }
    val replyTotalPages = remember { mutableIntStateOf(1) }
    val isLoadingMoreReplies = remember { mutableStateOf(false) }
    val canTopReply = remember { mutableStateOf(false) }
    // Bumping this counter reruns the load effect below. Its starting value 0 also marks the first
    // load, the only one that sends the locate id and checks moderator rights.
    val refreshToken = remember { mutableIntStateOf(0) }
    val replyInput = remember { mutableStateOf("") }
    val replyingTo = remember { mutableStateOf<ReplyItem?>(null) }
    val isSending = remember { mutableStateOf(false) }
    // Media of the reply being written, filled by bbsReplyMediaSend.
    val replyContentBlocks = remember { mutableStateOf(emptyList<EditBlock>()) }
    val replyActiveTextBlockId = remember { mutableStateOf("") }
    val replyPendingFocusTextBlockId = remember { mutableStateOf<String?>(null) }
    val replySelectedGalleryItems = remember { mutableStateListOf<MessagesLocalMediaItem>() }
    val replyMediaSending = remember { mutableStateOf(false) }
    val replyShowMediaBrowser = remember { mutableStateOf(false) }
    val replyAlbumPanelExpanded = remember { mutableStateOf(false) }
    // The system picker returns one content URI, or null on cancel. A picked image is wrapped as a
    // single gallery item of type "image" and handed to bbsReplyMediaSend along with the reply
    // media states.
    val replyMediaPicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) scope.launch {
            bbsReplyMediaSend(
                replySelectedGalleryItems, listOf(MessagesLocalMediaItem(0L, uri, "image", "", null, "")), replyMediaSending,
                replyShowMediaBrowser, replyAlbumPanelExpanded, context, replyContentBlocks, replyActiveTextBlockId, replyPendingFocusTextBlockId
            )
        }
    }
    val deleteReplyTarget = remember { mutableStateOf<ReplyItem?>(null) }
    val reportDraft = remember { mutableStateOf<ReportDraft?>(null) }
    val showDeletePostConfirm = remember { mutableStateOf(false) }
    val deletingPost = remember { mutableStateOf(false) }
    // A non-null request opens SubReplySheet, and clearing it closes the sheet.
    val subReplySheetRequest = remember { mutableStateOf<SubReplySheetRequest?>(null) }
    val menuExpanded = remember { mutableStateOf(false) }
    val isModerator = remember { mutableStateOf(false) }
    // One controller is shared by the post blocks, the reply cards and the sub-reply sheet, and
    // BbsMediaPreview shows whatever it holds.
    val mediaPreviewController = remember { BbsMediaPreviewController() }
    val listState = rememberLazyListState()

    // Runs on first composition and on each refreshToken change. The post is loaded first, then
    // its replies, so replies are only fetched for a post that loaded.
    LaunchedEffect(postId, refreshToken.intValue) {
        val post = fetchPostDetail(context, postId)
        if (post == null) {
            // A failed reload keeps the post already shown. The error text appears only when no
            // post was ever loaded.
            if (detail.value == null) loadError.value = "帖子加载失败"
            return@LaunchedEffect
        }
        detail.value = post
        loadError.value = null
        // The locate id is sent only on the first load. Reloads after posting or deleting start
        // plainly at page 1.
        fetchReplyList(context, postId, 1, if (refreshToken.intValue == 0) locateReplyId else 0L)?.let { result ->
            replies.value = result.list
            replyPage.intValue = 1
            replyTotalPages.intValue = result.totalPages
            canTopReply.value = result.canTopReply
            // Scrolls only when the server matched the requested reply and the chosen id is on
            // this first page; otherwise the list stays at the top.
            if (result.locateReply?.isMatched == true) {
                // A positive rootReplyId is preferred over the target id, because the list holds
                // the replies fetched by fetchReplyList.
                val target = result.locateReply.rootReplyId.takeIf { it > 0 } ?: result.locateReply.targetReplyId
                val index = result.list.indexOfFirst { it.replyId == target }
                // Reply i follows the header, then the locked notice or the content blocks, then
                // the reply title. For example, 3 blocks and a target at index 4 give item 4 + 2 +
                // 3 = 9. When locked, one notice replaces the blocks.
                if (index >= 0) listState.scrollToItem(index + 2 + if (post.isLocked) 1 else post.content.size)
            }
        }
        // Moderator status is checked once, on the first load only.
        if (refreshToken.intValue == 0) {
            val uid = UserSession.userInfo.uid
            // The user is a moderator when logged in with a uid that appears among the moderators
            // of the post's parent category. A failed lookup gives an empty list, which means not
            // a moderator.
            isModerator.value = uid.isNotBlank() && BbsModerationApi.fetchModerators(context, post.parentCateId).orEmpty().any { it.uid == uid }
        }
    }

    // Paging fires when the reply list reaches its end, through an action that wraps
    // loadMoreReplies with this screen's states.
    LoadMoreOnScrollEnd(listState, isLoadingMoreReplies, replyPage, replyTotalPages) {
        LoadMoreRepliesAction(scope, isLoadingMoreReplies, replyPage, replyTotalPages, context, postId, replies, canTopReply)()
    }

    Column(Modifier.fillMaxSize()) {
        // Read on each composition, so the bar and the list follow reloads and local like or
        // collect updates.
        val post = detail.value
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回") }
            // Shows the parent category name, falling back to a generic title while loading or
            // when the name is blank.
            Text(post?.parentCateName?.ifBlank { null } ?: "帖子详情", fontSize = 17.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
            if (post != null) {
                Box {
                    IconButton(onClick = { menuExpanded.value = true }) { Icon(Icons.Filled.MoreVert, contentDescription = "更多") }
                    DropdownMenu(expanded = menuExpanded.value, onDismissRequest = { menuExpanded.value = false }) {
                        // Authors get edit and delete, and everyone else gets report. The
                        // moderator items below are added to either set.
                        val isAuthor = post.author.uid == UserSession.userInfo.uid
                        if (isAuthor) {
                            DropdownMenuItem(text = { Text("编辑帖子") }, onClick = { menuExpanded.value = false; onEditPost(post.postId) })
                            DropdownMenuItem(text = { Text("删除帖子", color = Color(0xFFE5484D)) }, onClick = { menuExpanded.value = false; showDeletePostConfirm.value = true })
                        } else {
                            DropdownMenuItem(text = { Text("举报帖子") }, onClick = {
                                menuExpanded.value = false
                                reportDraft.value = ReportDraft(targetType = 1, targetId = post.postId, title = "举报帖子")
                            })
                        }
                        if (isModerator.value) {
                            // Both moderator actions send an empty reason.
                            listOf("hide" to "隐藏帖子", "official_hide" to "官方隐藏帖子").forEach { (action, label) ->
                                DropdownMenuItem(text = { Text(label) }, onClick = {
                                    menuExpanded.value = false
                                    scope.launch {
                                        // Only on success is the hide broadcast and the screen
                                        // closed. A failure leaves the screen as it is.
                                        if (BbsModerationApi.postAction(context, post.postId, action, "")) {
                                            BookCirclePostSyncStore.emit(postId = post.postId, isHidden = true)
                                            onBack()
                                        }
                                    }
                                })
                            }
                        }
                    }
                }
            }
        }
        // Until a post exists, the body is a spinner or the error text. The reply bar is not
        // shown, because the Column returns here.
        if (post == null) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                val error = loadError.value
                if (error != null) Text(error, color = textHint) else CircularProgressIndicator()
            }
            return@Column
        }
        // The item order here is what the locate scroll above counts on: head, then the locked
        // notice or blocks, then the reply title, then the replies.
        LazyColumn(state = listState, modifier = Modifier.weight(1f)) {
            item(key = "head") {
                PostHeader(post, onOpenUserProfile,
                    onLike = {
                        scope.launch {
                            // Requests the opposite of the state currently shown. The answer
                            // updates the local copy and is broadcast so lists elsewhere match.
                            toggleLike(context, 1, post.postId, !post.isLiked)?.let { like ->
                                detail.value = detail.value?.copy(likeCount = like.likeCount, isLiked = like.isLiked)
                                BookCirclePostSyncStore.emit(postId = post.postId, likeCount = like.likeCount, isLiked = like.isLiked)
                            }
                        }
                    },
                    onCollect = {
                        scope.launch {
                            // Same pattern for collects, plus a toast naming the new state.
                            togglePostCollect(context, post.postId, !post.isCollected)?.let { result ->
                                detail.value = detail.value?.copy(collectCount = result.collectCount, isCollected = result.isCollected)
                                BookCirclePostSyncStore.emit(postId = post.postId, collectCount = result.collectCount, isCollected = result.isCollected)
                                bbsToast(context, if (result.isCollected) "已收藏" else "已取消收藏")
                            }
                        }
                    },
                    onShare = onSharePost?.let { share -> { share(post) } }
                )
            }
            // A locked post shows only a notice with the required and the current level, and no
            // blocks are rendered.
            if (post.isLocked) {
                item(key = "locked") {
                    BbsScreenUi.InlineEmptyState("成长等级达到 Lv.${post.readLevelMin} 才能查看（当前 Lv.${post.myGrowthLevel}）")
                }
            } else {
                // The block items are drawn by BookCirclePostBlockItemContent, which is invoked
                // with this composition's composer.
                val blockContent = BookCirclePostBlockItemContent(post.content, mediaPreviewController, onNavigateToReader, onNavigateToBookDetail, onNavigateToPostDetail)
                // Block keys are positions, which are unique within one post.
                items(post.content.size, key = { "block_$it" }) { index -> blockContent(this, index, currentComposer, 0) }
            }
            item(key = "reply_title") {
                HorizontalDivider(Modifier.padding(top = 8.dp))
                SectionTitle("回复 ${post.replyCount}")
            }
            // The empty notice shows whenever the list is empty, including while the first reply
            // page is still loading.
            if (replies.value.isEmpty()) {
                item(key = "no_replies") { BbsScreenUi.InlineEmptyState("还没有回复，来抢沙发吧") }
            }
            val list = replies.value
            // The reply item content receives the shared states, so a card can like, open the
            // sheet, set a delete or report target, pin, or bump refreshToken.
            val replyContent = BookCirclePostReplyItemContent(
                list, mediaPreviewController, onNavigateToReader, onNavigateToBookDetail, onNavigateToPostDetail,
                { uid -> onOpenUserProfile(uid.toString()) }, replies, scope, context, onNavigateToLogin,
                subReplySheetRequest, deleteReplyTarget, reportDraft, canTopReply, refreshToken
            )
            items(list.size, key = { "reply_${list[it].replyId}" }) { index -> replyContent(this, index, currentComposer, 0) }
            // The end marker appears only when replies exist and the last known page is loaded.
            if (isLoadingMoreReplies.value) item(key = "replies_loading") { BbsScreenUi.FooterLoading() }
            else if (list.isNotEmpty() && replyPage.intValue >= replyTotalPages.intValue) item(key = "replies_end") { BbsScreenUi.FooterEndText() }
        }
        ReplyInputBar(
            replyInput = replyInput,
            replyingTo = replyingTo,
            isSending = isSending,
            mediaBlocks = replyContentBlocks,
            mediaSending = replyMediaSending,
            onPickImage = { replyMediaPicker.launch("image/*") },
            onSend = {
                if (!UserSession.isLoggedIn || UserSession.token.isBlank()) {
                    // Without a session nothing is sent, and the user is taken to login instead.
                    onNavigateToLogin()
                } else scope.launch {
                    // The target is captured before sending, so a change while the request runs
                    // does not alter where this reply goes.
                    val target = replyingTo.value
                    isSending.value = true
                    // Only uploaded media count: image or video blocks that have a file URL.
                    val media = replyContentBlocks.value.filter { (it.type == "image" || it.type == "video") && it.fileUrl.isNotBlank() }
                    // With no media, the text goes through publishReply's own text block. With
                    // media, the trimmed text leads if present and the media follow, so "hi" with
                    // two images gives three blocks.
                    val blocks = if (media.isEmpty()) null else listOfNotNull(replyInput.value.trim().takeIf { it.isNotEmpty() }?.let { ContentBlock(type = "text", text = it) }) +
                        media.map { ContentBlock(type = it.type, fileId = it.fileId, fileUrl = it.fileUrl, coverFileId = it.coverFileId, coverUrl = it.coverUrl) }
                    // The target's id is sent as both reply id and parent id, and 0 for both
                    // answers the post itself.
                    val result = publishReply(context, post.postId, replyInput.value.trim(), target?.replyId ?: 0L, target?.replyId ?: 0L, blocks)
                    // Reset whether or not sending worked, so the button can be used again.
                    isSending.value = false
                    if (result != null) {
                        replyInput.value = ""
                        replyContentBlocks.value = emptyList()
                        replyingTo.value = null
                        // Broadcasts one more reply for other screens. Bumping refreshToken then
                        // reloads the post and the first reply page.
                        BookCirclePostSyncStore.emit(postId = post.postId, replyCountDelta = 1)
                        refreshToken.intValue++
                    }
                }
            }
        )
    }

    // Confirms deleting the reply picked in a card. DeleteReplyFlow receives detail,
    // deleteReplyTarget and refreshToken along with the target.
    deleteReplyTarget.value?.let { target ->
        ConfirmDialog("删除回复", "删除后该回复及其子回复可能一起移除，确定继续吗？", onDismiss = { deleteReplyTarget.value = null }) {
            scope.launch { DeleteReplyFlow(context, target, postId, detail, deleteReplyTarget, refreshToken).execute() }
        }
    }
    // Needs a loaded post. The confirm button is disabled while deletingPost is set, so a second
    // tap cannot start another delete.
    if (showDeletePostConfirm.value) {
        detail.value?.let { post ->
            ConfirmDialog("删除帖子", "删除后帖子会从列表中移除，且无法继续查看，确定继续吗？", onDismiss = { showDeletePostConfirm.value = false }, enabled = !deletingPost.value) {
                // DeletePostFlow gets onBack, deletingPost and showDeletePostConfirm along with
                // the post.
                scope.launch { DeletePostFlow(context, post, onBack, deletingPost, showDeletePostConfirm).execute() }
            }
        }
    }
    // The dialog is open while reportDraft is non-null, and post and reply reports share it.
    reportDraft.value?.let { draft -> ReportDialog(draft, reportDraft) }
    BbsMediaPreview(mediaPreviewController)
    // The sheet is open while a request is set. Its onChanged bumps this screen's refreshToken, so
    // the post and its first reply page reload here too.
    subReplySheetRequest.value?.let { request ->
        SubReplySheet(request, postId, subReplySheetRequest, onNavigateToLogin, onOpenUserProfile, postAuthorUid = detail.value?.author?.uid.orEmpty(),
            onChanged = { refreshToken.intValue++ }, mediaPreviewController = mediaPreviewController, onNavigateToReader = onNavigateToReader,
            onNavigateToBookDetail = onNavigateToBookDetail, onNavigateToPostDetail = onNavigateToPostDetail)
    }
}

/** The opened image or video of a post, with saving it to the gallery; the video is fetched into the cache to play. */
@Composable
private fun BbsMediaPreview(controller: BbsMediaPreviewController) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val imageUrl = controller.previewImageUrl
    // The image dialog shows while the controller holds a non-empty image URL, and closing calls
    // closeImage.
    if (imageUrl.isNotEmpty()) {
        AlertDialog(
            onDismissRequest = { controller.closeImage() },
            text = { AsyncImage(model = imageUrl, contentDescription = "图片预览", modifier = Modifier.fillMaxWidth().height(240.dp)) },
            confirmButton = { TextButton(onClick = { scope.launch(Dispatchers.Main) { saveBbsImageToGallery(context, imageUrl) } }) { Text("保存图片") } },
            dismissButton = { TextButton(onClick = { controller.closeImage() }) { Text("关闭") } }
        )
    }
    val videoUrl = controller.previewVideoUrl
    if (videoUrl.isNotEmpty()) {
        // All video state is remembered per URL, so opening another video starts again from zero
        // progress and no player.
        val downloadProgress = remember(videoUrl) { mutableStateOf(0f) }
        val playUrl = remember(videoUrl) { mutableStateOf<String?>(null) }
        val mediaPlayerRef = remember(videoUrl) { mutableStateOf<MediaPlayer?>(null) }
        val aspectRatio = remember(videoUrl) { mutableStateOf(16f / 9f) }
        val loading = remember(videoUrl) { mutableStateOf(true) }
        val durationMs = remember(videoUrl) { mutableIntStateOf(0) }
        val playing = remember(videoUrl) { mutableStateOf(false) }
        val completed = remember(videoUrl) { mutableStateOf(false) }
        val showControls = remember(videoUrl) { mutableStateOf(true) }
        // resolveBbsVideoUrl fills playUrl and reports into downloadProgress. Until it returns,
        // the dialog shows the percentage, e.g. 0.42 shows 42%.
        LaunchedEffect(videoUrl) { playUrl.value = resolveBbsVideoUrl(context, videoUrl, downloadProgress) }
        // The player is released, and the reference cleared, when the dialog leaves composition or
        // the URL changes.
        DisposableEffect(videoUrl) { onDispose { mediaPlayerRef.value?.release(); mediaPlayerRef.value = null } }
        AlertDialog(
            onDismissRequest = { controller.closeFullscreenVideo() },
            text = {
                val url = playUrl.value
                if (url == null) Text("视频加载中 ${(downloadProgress.value * 100).toInt()}%")
                else AndroidView(
                    factory = { ctx ->
                        SurfaceView(ctx).apply {
                            // The callback is attached once, when the view is created, and gets
                            // the player holder and state values. aspectRatio is also what sizes
                            // the view through its modifier.
                            holder.addCallback(BbsVideoSurfaceCallback(mediaPlayerRef, ctx, url, aspectRatio, loading, durationMs, playing, completed, showControls))
                        }
                    },
                    modifier = Modifier.fillMaxWidth().aspectRatio(aspectRatio.value)
                )
            },
            confirmButton = { TextButton(onClick = { scope.launch(Dispatchers.Main) { saveBbsVideoToGallery(context, videoUrl) } }) { Text("保存视频") } },
            dismissButton = { TextButton(onClick = { controller.closeFullscreenVideo() }) { Text("关闭") } }
        )
    }
}

/**
 * Badges come before the title, and the author row opens the profile. Like and collect labels show
 * the current state and count, and share appears only when a share callback was given.
 */
@Composable
private fun PostHeader(post: PostDetailData, onOpenUserProfile: (String) -> Unit, onLike: () -> Unit, onCollect: () -> Unit, onShare: (() -> Unit)?) {
    Column(Modifier.padding(horizontal = 16.dp, vertical = 8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            if (post.isTop) Badge("置顶")
            if (post.isEssence) Badge("精华")
            Text(post.title, fontSize = 20.sp, fontWeight = FontWeight.Bold)
        }
        Spacer(Modifier.height(8.dp))
        Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.clickable { onOpenUserProfile(post.author.uid) }) {
            LetterIcon(post.author.nickname, post.author.avatar, 28)
            Spacer(Modifier.width(8.dp))
            Column {
                Text(post.author.nickname, fontSize = 14.sp, fontWeight = FontWeight.Medium)
                Text("${post.createTime}  ${post.cateName}  浏览 ${post.viewCount}", fontSize = 12.sp, color = textHint)
            }
        }
        if (post.tags.isNotEmpty()) {
            Text(post.tags.joinToString(" ") { "#${it.name}" }, fontSize = 12.sp, color = MaterialTheme.colorScheme.primary, modifier = Modifier.padding(top = 6.dp))
        }
        Row(Modifier.padding(top = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            TextButton(onClick = onLike) { Text(if (post.isLiked) "已赞 ${post.likeCount}" else "点赞 ${post.likeCount}") }
            TextButton(onClick = onCollect) { Text(if (post.isCollected) "已收藏 ${post.collectCount}" else "收藏 ${post.collectCount}") }
            if (onShare != null) TextButton(onClick = onShare) { Text("分享") }
        }
    }
}

/** One content block: text, image, video, a book card or a post card. */
@Composable
internal fun ContentBlockRenderer(
    block: ContentBlock,
    mediaPreviewController: BbsMediaPreviewController,
    onNavigateToReader: (bookId: Long, postId: String, env: String) -> Unit,
    onNavigateToPostDetail: (postId: String) -> Unit
) {
    // One modifier for every block kind keeps blocks on the same 16dp margin as the header.
    val modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp)
    // Any unknown type is treated as text, and a text block with empty text renders nothing.
    when (block.type) {
        "image", "video" -> Surface(
            onClick = { if (block.type == "image") mediaPreviewController.openImage(block.fileUrl) else mediaPreviewController.openFullscreenVideo(block.fileUrl) },
            shape = RoundedCornerShape(8.dp), color = MaterialTheme.colorScheme.surfaceVariant, modifier = modifier.height(120.dp)
        ) {
            // Media blocks show a placeholder label instead of the picture. Tapping opens the
            // preview dialog through the controller.
            Box(contentAlignment = Alignment.Center) { Text(if (block.type == "image") "[图片]" else "[视频]", color = textSecondary) }
        }
        "book" -> Surface(
            onClick = { onNavigateToReader(block.bookId, block.articleId.toString(), block.title) },
            shape = RoundedCornerShape(8.dp), color = MaterialTheme.colorScheme.surfaceVariant, modifier = modifier
        ) { Text("📖 ${block.title}", modifier = Modifier.padding(12.dp)) }
        "post" -> Surface(
            onClick = { onNavigateToPostDetail(block.postId.toString()) },
            shape = RoundedCornerShape(8.dp), color = MaterialTheme.colorScheme.surfaceVariant, modifier = modifier
        ) { Text("帖子：${block.title}", modifier = Modifier.padding(12.dp)) }
        else -> if (block.text.isNotEmpty()) Text(block.text, fontSize = 15.sp, modifier = modifier)
    }
}

/**
 * A book card's callback: with a chapter it opens the reader, without one ("0") the book detail.
 */
internal class BookCirclePostBlockRenderCallback(
    private val onNavigateToReader: (bookId: Long, postId: String, env: String) -> Unit,
    private val onNavigateToBookDetail: (bookId: Long) -> Unit
) : (Long, String, String) -> Unit {
    /**
     * A chapter id that is "0" or not a number opens the book detail. For example, "12" opens the
     * reader with the title passed as the last argument.
     */
    override fun invoke(bookId: Long, articleId: String, title: String) {
        if ((articleId.toLongOrNull() ?: 0L) > 0L) onNavigateToReader(bookId, articleId, title) else onNavigateToBookDetail(bookId)
    }
}

/**
 * A composable lambda that just calls its argument. composeWithComposer invokes it as a
 * ComposableLambda with an explicit composer and a changed value of 0.
 */
private val composeWithContent: @Composable (@Composable () -> Unit) -> Unit = { content -> content() }

/** Runs [content] in the composition of [composer]: for the item classes in compiled form, which hand over their composer. */
internal fun composeWithComposer(composer: Composer, content: @Composable () -> Unit) {
    (composeWithContent as ComposableLambda).invoke(content, composer, 0)
}

/** Called from BookCirclePostBlockItemContent's compiled form. */
@JvmName("contentBlockRendererWithComposer")
internal fun ContentBlockRenderer(
    block: ContentBlock,
    mediaPreviewController: BbsMediaPreviewController,
    onNavigateToReader: (bookId: Long, postId: String, env: String) -> Unit,
    onNavigateToPostDetail: (postId: String) -> Unit,
    composer: Composer,
    changed: Int
) = composeWithComposer(composer) { ContentBlockRenderer(block, mediaPreviewController, onNavigateToReader, onNavigateToPostDetail) }

/** Called from BookCirclePostReplyItemContent's compiled form; a reply of the current user may be deleted. */
@JvmName("replyCardWithComposer")
internal fun ReplyCard(
    reply: ReplyItem,
    mediaPreviewController: BbsMediaPreviewController,
    onNavigateToReader: (bookId: Long, postId: String, env: String) -> Unit,
    onNavigateToPostDetail: (postId: String) -> Unit,
    onOpenUserProfile: (uid: Long) -> Unit,
    modifier: Modifier?,
    onReplyLike: () -> Unit,
    onReplyComment: () -> Unit,
    onSubReply: () -> Unit,
    showWriteDmButton: Boolean,
    isCurrentUser: Boolean,
    showReportButton: Boolean,
    canTopReply: Boolean,
    onReplyDelete: () -> Unit,
    onReply: () -> Unit,
    onReplyTop: () -> Unit,
    composer: Composer,
    changed: Int,
    changed1: Int,
    changed2: Int
) = composeWithComposer(composer) {
    // The uid string is converted to a Long, so a non-numeric uid opens nothing. isCurrentUser
    // decides delete rights, and onReply is wired to the report action.
    ReplyCard(
        reply = reply,
        onOpenUserProfile = { uid -> uid.toLongOrNull()?.let(onOpenUserProfile) },
        onReplyLike = onReplyLike,
        onReplyComment = onReplyComment,
        onSubReply = onSubReply,
        canDelete = isCurrentUser,
        showReportButton = showReportButton,
        canTopReply = canTopReply,
        onReplyDelete = onReplyDelete,
        onReplyReport = onReply,
        onReplyTop = onReplyTop,
        mediaPreviewController = mediaPreviewController,
        onNavigateToReader = onNavigateToReader,
        onNavigateToPostDetail = onNavigateToPostDetail
    )
}

/** One reply row: author, content (its media and cards too), time and its actions; the sub-reply previews under it. */
@Composable
internal fun ReplyCard(
    reply: ReplyItem,
    onOpenUserProfile: (uid: String) -> Unit,
    onReplyLike: () -> Unit,
    onReplyComment: () -> Unit,
    onSubReply: (() -> Unit)?,
    canDelete: Boolean,
    showReportButton: Boolean,
    canTopReply: Boolean,
    onReplyDelete: () -> Unit,
    onReplyReport: () -> Unit,
    onReplyTop: () -> Unit,
    mediaPreviewController: BbsMediaPreviewController? = null,
    onNavigateToReader: (bookId: Long, postId: String, env: String) -> Unit = { _, _, _ -> },
    onNavigateToPostDetail: (postId: String) -> Unit = {}
) {
    // Used for root replies and sub-replies alike: each action appears by its flag, and the
    // sub-reply box only when onSubReply is given.
    Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.clickable { onOpenUserProfile(reply.author.uid) }) {
            LetterIcon(reply.author.nickname, reply.author.avatar, 24)
            Spacer(Modifier.width(6.dp))
            Text(reply.author.nickname, fontSize = 13.sp, fontWeight = FontWeight.Medium)
            if (reply.isPostAuthor) Text(" 楼主", fontSize = 11.sp, color = MaterialTheme.colorScheme.primary)
            if (reply.isTop) Text(" 置顶", fontSize = 11.sp, color = Color(0xFFE5484D))
        }
        // The "回复 @name：" prefix appears only when the reply answers a specific user.
        val prefix = reply.replyToUser?.let { "回复 @${it.nickname}：" }.orEmpty()
        // Blocks are drawn one by one only when a preview controller exists and the reply has at
        // least one non-text block. Otherwise everything collapses into one text line.
        if (mediaPreviewController != null && reply.content.any { it.type != "text" }) {
            if (prefix.isNotEmpty()) Text(prefix, fontSize = 14.sp, modifier = Modifier.padding(start = 30.dp, top = 4.dp))
            Column(Modifier.padding(start = 14.dp)) {
                reply.content.forEach { block -> ContentBlockRenderer(block, mediaPreviewController, onNavigateToReader, onNavigateToPostDetail) }
            }
        } else {
            // contentText wins. When it is blank, the blocks are joined, text as is and others as
            // their bracketed type, so "nice" followed by an image gives "nice[image]".
            Text(prefix + reply.contentText.ifBlank { reply.content.joinToString("") { if (it.type == "text") it.text else "[${it.type}]" } }, fontSize = 14.sp, modifier = Modifier.padding(start = 30.dp, top = 4.dp))
        }
        Row(Modifier.padding(start = 22.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(BbsScreenApi.formatListRelativeTime(reply.createTime), fontSize = 12.sp, color = textHint)
            TextButton(onClick = onReplyLike) { Text(if (reply.isLiked) "已赞 ${reply.likeCount}" else "赞 ${reply.likeCount}", fontSize = 12.sp) }
            TextButton(onClick = onReplyComment) { Text("回复", fontSize = 12.sp) }
            // Pin, delete and report each appear only when their flag allows, while like and reply
            // are always shown.
            if (canTopReply) TextButton(onClick = onReplyTop) { Text(if (reply.isTop) "取消置顶" else "置顶", fontSize = 12.sp) }
            if (canDelete) TextButton(onClick = onReplyDelete) { Text("删除", fontSize = 12.sp, color = Color(0xFFE5484D)) }
            if (showReportButton) TextButton(onClick = onReplyReport) { Text("举报", fontSize = 12.sp) }
        }
        // The box needs a callback and something to show, either a non-zero total or preview
        // entries. It lists the preview lines and then the total.
        if (onSubReply != null && (reply.subReplyTotal > 0 || reply.subRepliesPreview.isNotEmpty())) {
            Surface(onClick = onSubReply, shape = RoundedCornerShape(6.dp), color = MaterialTheme.colorScheme.surfaceVariant, modifier = Modifier.fillMaxWidth().padding(start = 30.dp)) {
                Column(Modifier.padding(8.dp)) {
                    reply.subRepliesPreview.forEach { sub -> Text("${sub.author.nickname}：${sub.contentText}", fontSize = 13.sp, maxLines = 2) }
                    Text("查看全部${reply.subReplyTotal}条回复", fontSize = 12.sp, color = MaterialTheme.colorScheme.primary)
                }
            }
        }
    }
}

/**
 * The media parameters default to null, which hides the picker button and the media rows, as in
 * SubReplySheet.
 */
@Composable
private fun ReplyInputBar(
    replyInput: MutableState<String>,
    replyingTo: MutableState<ReplyItem?>,
    isSending: MutableState<Boolean>,
    mediaBlocks: MutableState<List<EditBlock>>? = null,
    mediaSending: MutableState<Boolean>? = null,
    onPickImage: (() -> Unit)? = null,
    onSend: () -> Unit
) {
    // Only image and video blocks are listed, and only they count toward the send condition.
    val media = mediaBlocks?.value.orEmpty().filter { it.type == "image" || it.type == "video" }
    Surface(tonalElevation = 3.dp) {
        Column(Modifier.fillMaxWidth().padding(8.dp)) {
            replyingTo.value?.let { target ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("回复 @${target.author.nickname}", fontSize = 12.sp, color = textSecondary, modifier = Modifier.weight(1f))
                    TextButton(onClick = { replyingTo.value = null }) { Text("取消", fontSize = 12.sp) }
                }
            }
            media.forEach { block ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // A block still uploading shows its percentage, with a null progress read as
                    // 0, so 0.5 shows 50%.
                    Text(if (block.uploading) "图片上传中 ${((block.uploadProgress ?: 0f) * 100).toInt()}%" else "图片：${block.fileId}", fontSize = 12.sp, modifier = Modifier.weight(1f))
                    // Removal is disabled while the block uploads. It filters that block out by
                    // id.
                    TextButton(onClick = { mediaBlocks?.value = mediaBlocks?.value.orEmpty().filterNot { it.id == block.id } }, enabled = !block.uploading) { Text("移除", fontSize = 12.sp) }
                }
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                if (onPickImage != null) TextButton(onClick = onPickImage, enabled = mediaSending?.value != true) { Text("图片") }
                OutlinedTextField(
                    value = replyInput.value,
                    onValueChange = { replyInput.value = it },
                    placeholder = { Text("写回复...") },
                    modifier = Modifier.weight(1f),
                    maxLines = 4
                )
                Spacer(Modifier.width(8.dp))
                // Sending needs no request in flight, no media upload running, and either
                // non-blank text or at least one media block.
                Button(onClick = onSend, enabled = !isSending.value && mediaSending?.value != true && (replyInput.value.isNotBlank() || media.isNotEmpty())) { Text("发送") }
            }
        }
    }
}

/**
 * The confirm button always reads as a red delete. enabled affects only that button, so dismissing
 * stays possible while a delete runs.
 */
@Composable
internal fun ConfirmDialog(title: String, text: String, onDismiss: () -> Unit, enabled: Boolean = true, onConfirm: () -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = { Text(text) },
        confirmButton = { TextButton(onClick = onConfirm, enabled = enabled) { Text("删除", color = Color(0xFFE5484D)) } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("取消") } }
    )
}

/** A choice chip (report types, publish boards). */
@Composable
internal fun SelectChip(label: String, selected: Boolean, onClick: () -> Unit) = FilterPill(label, selected, onClick)

/**
 * Click handler for one report chip. It forwards the same option and state to
 * ReportOptionSelectAction.
 */
internal class ReportDialogSelectAction(private val item: Pair<Int, String>, private val selectedType: MutableIntState) : () -> Unit {
    override fun invoke() = ReportOptionSelectAction(item, selectedType)()
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun ReportDialog(draft: ReportDraft, reportDraft: MutableState<ReportDraft?>) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Both values are remembered per draft, so a new report starts at the first type and an empty
    // reason.
    val selectedType = remember(draft) { mutableIntStateOf(bbsReportTypes.first().first) }
    val reason = remember(draft) { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = { reportDraft.value = null },
        title = { Text(draft.title) },
        text = {
            Column {
                FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    bbsReportTypes.forEach { option ->
                        SelectChip(option.second, selectedType.intValue == option.first, ReportDialogSelectAction(option, selectedType))
                    }
                }
                Spacer(Modifier.height(8.dp))
                // Input is cut to 255 characters as it is typed, and the reason is trimmed before
                // submitting.
                OutlinedTextField(value = reason.value, onValueChange = { reason.value = it.take(255) }, placeholder = { Text("补充举报原因，最多255字") })
            }
        },
        confirmButton = {
            TextButton(onClick = { scope.launch { SubmitReportFlow(context, draft, selectedType.intValue, reason.value.trim(), reportDraft).execute() } }) { Text("提交") }
        },
        dismissButton = { TextButton(onClick = { reportDraft.value = null }) { Text("取消") } }
    )
}

/** The replies under one root reply, with its own reply box. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun SubReplySheet(
    request: SubReplySheetRequest,
    postId: Long,
    subReplySheetRequest: MutableState<SubReplySheetRequest?>,
    onNavigateToLogin: () -> Unit,
    onOpenUserProfile: (String) -> Unit,
    postAuthorUid: String,
    onChanged: () -> Unit,
    mediaPreviewController: BbsMediaPreviewController,
    onNavigateToReader: (bookId: Long, postId: String, env: String) -> Unit,
    onNavigateToBookDetail: (bookId: Long) -> Unit,
    onNavigateToPostDetail: (postId: String) -> Unit
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val root = request.rootReply
    // State is keyed by the root reply id, so a sheet reopened on another root reply starts fresh.
    val replies = remember(root.replyId) { mutableStateOf(emptyList<ReplyItem>()) }
    val page = remember(root.replyId) { mutableIntStateOf(1) }
    val totalPages = remember(root.replyId) { mutableIntStateOf(1) }
    val isLoadingMore = remember(root.replyId) { mutableStateOf(false) }
    val refreshToken = remember(root.replyId) { mutableIntStateOf(0) }
    val replyInput = remember(root.replyId) { mutableStateOf("") }
    // The reply target starts as the request's initialReplyTarget.
    val replyingTo = remember(root.replyId) { mutableStateOf<ReplyItem?>(request.initialReplyTarget) }
    val isSending = remember(root.replyId) { mutableStateOf(false) }
    val deleteTarget = remember(root.replyId) { mutableStateOf<ReplyItem?>(null) }
    val reportDraft = remember(root.replyId) { mutableStateOf<ReportDraft?>(null) }
    val listState = rememberLazyListState()

    // Reloads page 1 when the sheet opens and whenever the sheet's own refreshToken is bumped.
    LaunchedEffect(root.replyId, refreshToken.intValue) {
        fetchSubReplies(context, root.replyId, 1)?.let { result ->
            replies.value = result.list
            page.intValue = 1
            totalPages.intValue = result.totalPages
        }
    }
    // Same paging rules as the detail screen, through loadMoreSubReplies for this root reply.
    LoadMoreOnScrollEnd(listState, isLoadingMore, page, totalPages) {
        LoadMoreSubRepliesAction(scope, isLoadingMore, page, totalPages, context, root, replies)()
    }

    // Dismissing clears the request, which removes the sheet from the detail screen.
    ModalBottomSheet(onDismissRequest = { subReplySheetRequest.value = null }) {
        // The body has a fixed 480dp height, and the list takes whatever the input bar leaves.
        Column(Modifier.fillMaxWidth().height(480.dp)) {
            Text("${root.author.nickname} 的回复", fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(horizontal = 16.dp))
            LazyColumn(state = listState, modifier = Modifier.weight(1f)) {
                item(key = "root") {
                    // The root reply shows only its plain contentText here.
                    Text(root.contentText, fontSize = 14.sp, modifier = Modifier.padding(16.dp))
                    HorizontalDivider()
                }
                if (replies.value.isEmpty()) item(key = "empty") { BbsScreenUi.InlineEmptyState("当前楼层还没有更多回复") }
                val list = replies.value
                // The id callbacks are adapted to the detail screen's string-based navigation.
                val subReplyContent = BbsSubReplyItem(
                    list, mediaPreviewController,
                    { bookId, chapterId, title -> onNavigateToReader(bookId, chapterId.toString(), title) }, onNavigateToBookDetail,
                    { id -> onNavigateToPostDetail(id.toString()) }, { uid -> onOpenUserProfile(uid.toString()) },
                    replies, scope, context, onNavigateToLogin, replyingTo, deleteTarget, reportDraft
                )
                items(list.size, key = { list[it].replyId }) { index -> subReplyContent(this, index) }
                if (isLoadingMore.value) item(key = "loading") { BbsScreenUi.FooterLoading() }
            }
            // No media options are given here, so replies written in the sheet are text only.
            ReplyInputBar(replyInput, replyingTo, isSending) {
                scope.launch {
                    // bbsSubReplyPublish gets the trimmed text, the current target and the root
                    // reply id, together with onChanged and the sheet's input, sending and refresh
                    // states.
                    bbsSubReplyPublish(context, postId, replyInput.value.trim(), replyingTo.value, root.replyId, onChanged, isSending, replyInput, replyingTo, refreshToken)
                }
            }
        }
    }
    // Confirms deleting a reply in the sheet. deleteSubReply receives onChanged and the sheet's
    // refreshToken along with the target.
    deleteTarget.value?.let { target ->
        ConfirmDialog("删除回复", "删除后该回复及其子回复可能一起移除，确定继续吗？", onDismiss = { deleteTarget.value = null }) {
            scope.launch { deleteSubReply(context, target, postId, onChanged, deleteTarget, refreshToken) }
        }
    }
    // Reports from the sheet use the sheet's own reportDraft, separate from the detail screen's.
    reportDraft.value?.let { draft -> ReportDialog(draft, reportDraft) }
}
