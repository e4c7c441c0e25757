package com.example.hutaoappv1.ui.screens

import android.content.Context
import android.net.Uri
import android.util.Base64
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.example.hutaoappv1.AppNavigator
import com.example.hutaoappv1.AppRoute
import com.example.hutaoappv1.config.AppConfig
import com.example.hutaoappv1.data.model.UserSession
import com.example.hutaoappv1.security.SecureRequestHelper
import com.example.hutaoappv1.security.SecurityManager
import com.example.hutaoappv1.ui.v2.profile.ProfileV2SubpageContainer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Help and feedback: submit a problem (type, title, content, contact, the page it came from,
// attachments uploaded first), list one's feedback, open a thread and reply in it. The code names
// no endpoint for these; they are named like the account ones: feedback_upload.php,
// feedback_submit.php, feedback_list.php, feedback_detail.php, feedback_reply.php,
// feedback_unread.php.

/** The kinds of feedback; [value] is what the server stores. */
enum class ProblemFeedbackType(val value: Int, val label: String) {
    Bug(1, "功能异常"),
    Content(2, "内容问题"),
    Suggestion(3, "产品建议"),
    Other(4, "其他"),
}

/** An attachment picked on the device, not uploaded yet. */
data class ProblemFeedbackSelectedMedia(val uri: Uri, val kind: String = "image")

/** An attachment the server holds; [fileId] is what a submit or reply names. */
data class ProblemFeedbackUploadedMedia(val fileId: String, val url: String, val kind: String)

/** The number of support replies the user hasn't read, across all threads. */
object ProblemFeedbackUnreadStore {
    private val countFlow = MutableStateFlow(0)
    val count: StateFlow<Int> = countFlow

    suspend fun refresh(context: Context) {
        val result = problemFeedbackPost(context, "feedback_unread.php", emptyMap(), "", silent = true) ?: return
        countFlow.value = (result.data["unread_count"] as? Number)?.toInt() ?: 0
    }
}

private const val PROBLEM_FEEDBACK_API = "${AppConfig.BASE_URL}api/app/an/a/api/"

/**
 * One feedback call with the login token; null after a failure, which is shown unless [silent]
 * (a login the server calls expired logs out).
 */
internal suspend fun problemFeedbackPost(
    context: Context,
    name: String,
    params: Map<String, Any?>,
    fallbackError: String,
    silent: Boolean = false,
): ProblemFeedbackApiResult? {
    val resp = SecureRequestHelper.postEncrypted(
        PROBLEM_FEEDBACK_API + name,
        params + mapOf("token" to UserSession.token, "merchant_id" to AppConfig.MERCHANT_ID, "site_id" to AppConfig.SITE_ID),
        SecureRequestHelper.Options(logTag = "problemFeedback")
    )
    if (resp == null) {
        if (!silent) showProblemFeedbackFallback(context, fallbackError)
        return null
    }
    val message = resp["message"] as? String ?: ""
    if ((resp["code"] as? Number)?.toInt() == 0) {
        @Suppress("UNCHECKED_CAST")
        return ProblemFeedbackApiResult(message, resp["data"] as? Map<String, Any?> ?: emptyMap())
    }
    if (message.contains("登录") || message.contains("过期")) {
        logoutProblemFeedbackSession(silent, context, message)
    } else if (!silent) {
        showProblemFeedbackError(context, message, fallbackError)
    }
    return null
}

/** Uploads each attachment as a data URI; null when any upload fails. */
internal suspend fun uploadProblemFeedbackMedia(
    context: Context,
    items: List<ProblemFeedbackSelectedMedia>,
): List<ProblemFeedbackUploadedMedia>? {
    val uploaded = mutableListOf<ProblemFeedbackUploadedMedia>()
    for (item in items) {
        val bytes = withContext(Dispatchers.IO) {
            runCatching { context.contentResolver.openInputStream(item.uri)?.use { it.readBytes() } }.getOrNull()
        } ?: return null
        val mime = if (item.kind == "video") "video/mp4" else "image/jpeg"
        val result = problemFeedbackPost(
            context, "feedback_upload.php",
            mapOf("file" to "data:$mime;base64," + Base64.encodeToString(bytes, Base64.NO_WRAP), "kind" to item.kind),
            "附件上传失败", silent = true
        ) ?: return null
        val media = ProblemFeedbackUploadedMedia(
            fileId = result.data["file_id"]?.toString().orEmpty(),
            url = result.data["url"]?.toString().orEmpty(),
            kind = result.data["kind"]?.toString() ?: item.kind
        )
        ProblemFeedbackMediaStore.put(media)
        uploaded.add(media)
    }
    return uploaded
}

/** Submits the form; the new feedback's id, or null after a failure (already shown). */
internal suspend fun submitProblemFeedback(
    context: Context,
    feedbackType: Int,
    title: String,
    content: String,
    contact: String,
    attachmentIds: List<String>,
    feedbackModule: String,
    sourcePage: String,
    bookId: Int,
    articleId: Int,
    bookTitle: String,
    articleTitle: String,
    readerProgress: String,
    postId: Long,
    postTitle: String,
    chatId: String,
    chatTitle: String,
): String? {
    val result = problemFeedbackPost(
        context, "feedback_submit.php",
        mapOf(
            "feedback_type" to feedbackType, "title" to title, "content" to content, "contact" to contact,
            "attachment_ids" to attachmentIds, "feedback_module" to feedbackModule, "source_page" to sourcePage,
            "book_id" to bookId, "article_id" to articleId, "book_title" to bookTitle, "article_title" to articleTitle,
            "reader_progress" to readerProgress, "post_id" to postId, "post_title" to postTitle,
            "chat_id" to chatId, "chat_title" to chatTitle,
            "device_name" to SecurityManager.getInstance().getDeviceName(), "app_version" to AppConfig.APP_VERSION
        ),
        "提交失败"
    ) ?: return null
    return result.data["feedback_id"]?.toString()
}

/** Posts a reply in a thread; false after a failure (already shown). */
internal suspend fun replyProblemFeedback(
    context: Context,
    feedbackId: String,
    content: String,
    attachmentIds: List<String>,
): Boolean = problemFeedbackPost(
    context, "feedback_reply.php",
    mapOf("feedback_id" to feedbackId, "content" to content, "attachment_ids" to attachmentIds),
    "回复失败"
) != null

/** One page of the user's feedback, filtered by [filter]'s status. */
internal suspend fun loadProblemFeedbackList(context: Context, page: Int, filter: ProblemFeedbackFilter): ProblemFeedbackListPage? {
    val params = buildMap<String, Any?> {
        put("page", page)
        put("page_size", 20)
        filter.status?.let { put("status", it) }
    }
    val result = problemFeedbackPost(context, "feedback_list.php", params, "加载失败") ?: return null
    val list = (result.data["list"] as? List<*>).orEmpty().filterIsInstance<Map<String, Any?>>().map { row ->
        ProblemFeedbackListItem(
            feedbackId = row.text("feedback_id"),
            feedbackType = row.number("feedback_type"),
            feedbackTypeText = row.text("feedback_type_text"),
            title = row.text("title"),
            content = row.text("content"),
            latestMessagePreview = row.text("latest_message_preview"),
            status = row.number("status"),
            statusText = row.text("status_text"),
            waitingFor = row.number("waiting_for"),
            waitingForText = row.text("waiting_for_text"),
            userUnreadCount = row.number("user_unread_count"),
            lastMessageTime = row.text("last_message_time"),
            createTime = row.text("create_time"),
        )
    }
    return ProblemFeedbackListPage(totalPages = (result.data["total_pages"] as? Number)?.toInt() ?: 1, items = list)
}

/**
 * Loads one thread into [detail] and [messages] (reading it clears its unread mark);
 * [showLoading] shows the page's loading state, [silent] keeps a failure quiet.
 */
internal suspend fun reloadDetail(
    context: Context,
    feedbackId: String,
    isLoading: MutableState<Boolean>,
    isRefreshingDetail: MutableState<Boolean>,
    detail: MutableState<ProblemFeedbackDetail?>,
    messages: MutableState<List<ProblemFeedbackMessage>>,
    showLoading: Boolean,
    silent: Boolean,
) {
    if (showLoading) isLoading.value = true
    isRefreshingDetail.value = true
    val result = problemFeedbackPost(context, "feedback_detail.php", mapOf("feedback_id" to feedbackId), "加载失败", silent)
    isRefreshingDetail.value = false
    isLoading.value = false
    result ?: return
    @Suppress("UNCHECKED_CAST")
    val row = result.data["feedback"] as? Map<String, Any?> ?: return
    detail.value = ProblemFeedbackDetail(
        feedbackId = row.text("feedback_id"),
        feedbackType = row.number("feedback_type"),
        feedbackTypeText = row.text("feedback_type_text"),
        title = row.text("title"),
        content = row.text("content"),
        contact = row.text("contact"),
        images = imageRefs(row["images"]),
        status = row.number("status"),
        statusText = row.text("status_text"),
        waitingFor = row.number("waiting_for"),
        waitingForText = row.text("waiting_for_text"),
        bookId = row.number("book_id"),
        articleId = row.number("article_id"),
        createTime = row.text("create_time"),
    )
    messages.value = (result.data["messages"] as? List<*>).orEmpty().filterIsInstance<Map<String, Any?>>().map {
        ProblemFeedbackMessage(it.text("message_id"), it.number("sender_role"), it.text("sender_name"), it.text("content"), imageRefs(it["images"]), it.text("create_time"))
    }
    ProblemFeedbackUnreadStore.refresh(context)
}

private fun Map<String, Any?>.text(key: String): String = this[key]?.let { if (it is Double && it % 1.0 == 0.0) it.toLong().toString() else it.toString() }.orEmpty()

private fun Map<String, Any?>.number(key: String): Int = (this[key] as? Number)?.toInt() ?: this[key]?.toString()?.toIntOrNull() ?: 0

private fun imageRefs(value: Any?): List<ProblemFeedbackImageRef> =
    (value as? List<*>).orEmpty().filterIsInstance<Map<String, Any?>>().map {
        ProblemFeedbackImageRef(rawValue = it.text("file_id"), displayUrl = it.text("url"), kind = it.text("kind").ifBlank { "image" })
    }

/**
 * The feedback form (from the profile's help-and-feedback row, or a reader's menu with the chapter's
 * context, which a submit carries); guests send text only.
 */
@Composable
fun ProblemFeedbackScreen(
    onBack: () -> Unit, onOpenList: () -> Unit, onSubmitted: (String) -> Unit,
    initialFeedbackModule: String, initialSourcePage: String, initialBookId: Int, initialArticleId: Int,
    initialBookTitle: String, initialArticleTitle: String, initialReaderProgress: String,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val isGuestMode = !UserSession.isLoggedIn
    val feedbackType = remember { mutableStateOf<ProblemFeedbackType?>(null) }
    val title = remember { mutableStateOf("") }
    val content = remember { mutableStateOf("") }
    val contact = remember { mutableStateOf("") }
    val selectedMediaItems = remember { mutableStateOf<List<ProblemFeedbackSelectedMedia>>(emptyList()) }
    val isSubmitting = remember { mutableStateOf(false) }
    val unread by ProblemFeedbackUnreadStore.count.collectAsState()
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) selectedMediaItems.value = selectedMediaItems.value + ProblemFeedbackSelectedMedia(uri)
    }
    LaunchedEffect(isGuestMode) { if (!isGuestMode) ProblemFeedbackUnreadStore.refresh(context) }

    ProfileV2SubpageContainer(title = "帮助与反馈", onBack = onBack) {
        Column(Modifier.padding(horizontal = 20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            if (!isGuestMode) {
                TextButton(onClick = onOpenList) { Text(if (unread > 0) "我的反馈（$unread 条新回复）" else "我的反馈") }
            }
            Text("反馈类型", fontWeight = FontWeight.Medium)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                ProblemFeedbackType.entries.forEach { type ->
                    FilterChip(selected = feedbackType.value == type, onClick = { feedbackType.value = type }, label = { Text(type.label) })
                }
            }
            OutlinedTextField(value = title.value, onValueChange = { title.value = it.take(50) }, label = { Text("标题（选填）") }, singleLine = true, modifier = Modifier.fillMaxWidth())
            OutlinedTextField(value = content.value, onValueChange = { content.value = it.take(1000) }, label = { Text("问题描述") }, modifier = Modifier.fillMaxWidth().heightIn(min = 120.dp))
            OutlinedTextField(value = contact.value, onValueChange = { contact.value = it.take(50) }, label = { Text("联系方式（选填）") }, singleLine = true, modifier = Modifier.fillMaxWidth())
            if (isGuestMode) {
                Text("登录后可上传图片附件", color = Color.Gray, fontSize = 12.sp)
            } else {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedButton(onClick = { picker.launch("image/*") }) { Text("添加图片") }
                    if (selectedMediaItems.value.isNotEmpty()) {
                        TextButton(onClick = { selectedMediaItems.value = emptyList() }) { Text("已选 ${selectedMediaItems.value.size} 张，清除") }
                    }
                }
            }
            Button(
                onClick = {
                    val type = feedbackType.value
                    when {
                        type == null -> android.widget.Toast.makeText(context, "请选择反馈类型", android.widget.Toast.LENGTH_SHORT).show()
                        content.value.isBlank() -> android.widget.Toast.makeText(context, "请填写问题描述", android.widget.Toast.LENGTH_SHORT).show()
                        else -> {
                            isSubmitting.value = true
                            scope.launch {
                                runProblemFeedbackSubmit(
                                    isGuestMode, context, type, title.value.trim(), content.value.trim(), contact.value.trim(),
                                    initialFeedbackModule, initialSourcePage, initialBookId, initialArticleId, initialBookTitle,
                                    initialArticleTitle, initialReaderProgress, 0L, "", "", "",
                                    onSubmitted, selectedMediaItems, isSubmitting
                                )
                            }
                        }
                    }
                },
                enabled = !isSubmitting.value,
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(999.dp)
            ) { Text(if (isSubmitting.value) "提交中…" else "提交反馈") }
        }
    }
}

/** The user's feedback threads, by status. */
@Composable
fun ProblemFeedbackListScreen(onBack: () -> Unit, onNavigateToDetail: (String) -> Unit) {
    val context = LocalContext.current
    val filter = remember { mutableStateOf(ProblemFeedbackFilter.All) }
    val items = remember { mutableStateOf<List<ProblemFeedbackListItem>?>(null) }
    val version by ProblemFeedbackRefreshStore.version.collectAsState()
    LaunchedEffect(filter.value, version) {
        loadProblemFeedbackList(context, 1, filter.value)?.let { items.value = it.items }
    }
    ProfileV2SubpageContainer(title = "我的反馈", onBack = onBack, scrollable = false) {
        Row(Modifier.padding(horizontal = 16.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            ProblemFeedbackFilter.entries.forEach { f ->
                FilterChip(selected = filter.value == f, onClick = { filter.value = f }, label = { Text(f.label) })
            }
        }
        val list = items.value
        when {
            list == null -> Text("加载中…", Modifier.padding(20.dp))
            list.isEmpty() -> Text("暂无反馈", Modifier.padding(20.dp))
            else -> LazyColumn(Modifier.fillMaxSize().padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                problemFeedbackListItemContent(list) { onNavigateToDetail(it.feedbackId) }
            }
        }
    }
}

@Composable
internal fun ProblemFeedbackListCard(item: ProblemFeedbackListItem, onClick: () -> Unit) {
    Card(Modifier.fillMaxWidth().clickable(onClick = onClick)) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(item.title, fontWeight = FontWeight.Bold)
            Text("${item.feedbackTypeText} · ${item.statusText} · ${item.waitingForText}", fontSize = 12.sp, color = Color.Gray)
            Text(item.latestMessagePreview, maxLines = 2)
            if (item.userUnreadCount > 0) Text("${item.userUnreadCount} 条新回复", color = Color(0xFFE53935), fontSize = 12.sp)
            Text(item.lastMessageTime, fontSize = 11.sp, color = Color.Gray)
        }
    }
}

/** One thread: its messages and a reply box. */
@Composable
fun ProblemFeedbackDetailScreen(feedbackId: String, onBack: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val isLoading = remember { mutableStateOf(true) }
    val isRefreshingDetail = remember { mutableStateOf(false) }
    val detail = remember { mutableStateOf<ProblemFeedbackDetail?>(null) }
    val messages = remember { mutableStateOf<List<ProblemFeedbackMessage>>(emptyList()) }
    val replyContent = remember { mutableStateOf("") }
    val replyMediaItems = remember { mutableStateOf<List<ProblemFeedbackSelectedMedia>>(emptyList()) }
    val isReplying = remember { mutableStateOf(false) }
    val mediaPreviewController = remember { BbsMediaPreviewController() }
    LaunchedEffect(feedbackId) {
        reloadDetail(context, feedbackId, isLoading, isRefreshingDetail, detail, messages, true, false)
        ProblemFeedbackRefreshStore.bump()
    }
    val current = detail.value
    ProfileV2SubpageContainer(title = current?.title ?: "反馈详情", onBack = onBack, scrollable = false) {
        if (current == null) {
            Text(if (isLoading.value) "加载中…" else "反馈不存在", Modifier.padding(20.dp))
            return@ProfileV2SubpageContainer
        }
        Text("${current.feedbackTypeText} · ${current.statusText} · ${current.waitingForText}", Modifier.padding(horizontal = 20.dp), fontSize = 12.sp, color = Color.Gray)
        val list = messages.value
        LazyColumn(Modifier.fillMaxWidth().weight(1f).padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            val content = DetailItemsContent(list, mediaPreviewController)
            items(list.size, key = { list[it].messageId }) { content(this, it) }
        }
        if (current.status != 2) {
            Row(Modifier.padding(16.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(value = replyContent.value, onValueChange = { replyContent.value = it.take(1000) }, label = { Text("回复") }, modifier = Modifier.weight(1f))
                Button(
                    onClick = {
                        val trimmed = replyContent.value.trim()
                        if (trimmed.isEmpty()) return@Button
                        isReplying.value = true
                        scope.launch {
                            SubmitProblemFeedbackReply(
                                !UserSession.isLoggedIn, context, current, trimmed, replyMediaItems, isReplying, replyContent,
                                feedbackId, isLoading, isRefreshingDetail, detail, messages
                            ).invoke(this)
                        }
                    },
                    enabled = !isReplying.value
                ) { Text("发送") }
            }
        }
    }
}

/** One message of a thread: who sent it, when, its text and its pictures. */
@Composable
internal fun ProblemFeedbackMessageItem(message: ProblemFeedbackMessage, mediaPreviewController: BbsMediaPreviewController) {
    val fromSupport = message.senderRole == 2
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text("${message.senderName} · ${message.createTime}", fontSize = 12.sp, color = if (fromSupport) Color(0xFF1E88E5) else Color.Gray)
            if (message.content.isNotBlank()) Text(message.content)
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                message.images.forEach { image ->
                    AsyncImage(
                        model = image.displayUrl,
                        contentDescription = "附件",
                        modifier = Modifier.size(72.dp).clickable { mediaPreviewController.openImage(image.displayUrl) }
                    )
                }
            }
        }
    }
}

/** Help and feedback from the profile, or from a reader's menu with its chapter; a submit opens the new thread. */
data class ProblemFeedbackRoute(
    val feedbackModule: String = "profile", val sourcePage: String = "help_feedback", val bookId: Int = 0, val articleId: Int = 0,
    val bookTitle: String = "", val articleTitle: String = "", val readerProgress: String = "",
) : AppRoute {
    @Composable
    override fun Content(nav: AppNavigator) = ProblemFeedbackScreen(
        onBack = { nav.pop() },
        onOpenList = { nav.push(ProblemFeedbackListRoute) },
        onSubmitted = { id ->
            nav.pop()
            if (UserSession.isLoggedIn) nav.push(ProblemFeedbackDetailRoute(id))
        },
        feedbackModule, sourcePage, bookId, articleId, bookTitle, articleTitle, readerProgress
    )
}

data object ProblemFeedbackListRoute : AppRoute {
    @Composable
    override fun Content(nav: AppNavigator) =
        ProblemFeedbackListScreen(onBack = { nav.pop() }, onNavigateToDetail = { nav.push(ProblemFeedbackDetailRoute(it)) })
}

data class ProblemFeedbackDetailRoute(val feedbackId: String) : AppRoute {
    @Composable
    override fun Content(nav: AppNavigator) = ProblemFeedbackDetailScreen(feedbackId, onBack = { nav.pop() })
}
