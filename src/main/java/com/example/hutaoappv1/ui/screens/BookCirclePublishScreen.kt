/*
 * Builds the screen for writing a new book-circle post or editing an existing one, and the request
 * that sends it. On an edit, one start-up load fetches the post and splits its content blocks back
 * into the form: title, paragraphs, media, book cards, post cards and tags. The board list is
 * loaded once, and the channel list is loaded again whenever the selected board changes. On save,
 * the fields are put back together in a fixed order (text, media, book cards, post cards) and
 * passed to publishPost. A successful edit is sent to BookCirclePostSyncStore so that open lists
 * can update, and a new post leads to its detail page.
 */
package com.example.hutaoappv1.ui.screens

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.currentComposer
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import com.example.hutaoappv1.ui.screens.messages.MessagesLocalMediaItem
import com.example.hutaoappv1.AppNavigator
import com.example.hutaoappv1.AppRoute
import com.example.hutaoappv1.PostDetailRoute
import com.google.gson.Gson
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Publish a post (editPostId 0) or edit one of mine. */
internal data class BookCirclePublishRoute(val parentCateId: Int = 0, val editPostId: Long = 0L) : AppRoute {
    /**
     * After success the form is always popped. Only a new post (editPostId 0) then opens its
     * detail page, so an edit returns the user to the screen it came from.
     */
    @Composable
    override fun Content(nav: AppNavigator) = BookCirclePublishScreen(
        initialParentCateId = parentCateId,
        editPostId = editPostId,
        onBack = { nav.pop() },
        onPublished = { postId ->
            nav.pop()
            if (editPostId == 0L) nav.push(PostDetailRoute(postId))
        }
    )
}

/** Called from BbsPublishItemsContent's compiled form, which hands over its composer. */
@JvmName("selectChipWithComposer")
internal fun SelectChip(label: String, selected: Boolean, onClick: () -> Unit, composer: Composer, changed: Int) =
    composeWithComposer(composer) { SelectChip(label, selected, onClick) }

/**
 * These are plain accessors over a MutableIntState. The two setters have the same body and differ
 * only in which state the caller passes in: the channel id or the board id.
 */
internal fun bbsPublishSelectedCateId(state: MutableIntState): Int = state.intValue
internal fun bbsPublishSetSelectedCateId(state: MutableIntState, value: Int) { state.intValue = value }
internal fun bbsPublishSetSelectedParentCateId(state: MutableIntState, value: Int) { state.intValue = value }

/**
 * bbs_post_publish.php / bbs_post_edit.php (names inferred): the post's board (cate_id is the
 * channel, or the board when it has none), title, blocks and tags; an edit also sends edit_reason.
 */
internal suspend fun publishPost(
    context: Context,
    editPostId: Long,
    cateId: Int,
    title: String,
    blocks: List<ContentBlock>,
    tags: List<String>,
    editReason: String
): PublishResult? {
    // Each block becomes its own request map, and the tags travel as a list. A new post and an
    // edit share the same four keys.
    val params = mutableMapOf<String, Any?>(
        "cate_id" to cateId, "title" to title, "content" to blocks.map { it.toRequestMap() }, "tags" to tags
    )
    // Only a positive editPostId turns this into an edit. In that case the post id and the trimmed
    // edit reason are both added, and the reason is sent even when it is blank.
    if (editPostId > 0) {
        params["post_id"] = editPostId
        params["edit_reason"] = editReason
    }
    // The endpoint is chosen by the same positive-id test. A null from bbsCall makes the whole
    // result null, and the screen reads null as "nothing saved".
    val data = bbsCall(context, if (editPostId > 0) "bbs_post_edit.php" else "bbs_post_publish.php", params) ?: return null
    // Each field has a fallback. A missing post_id falls back to editPostId, so a new post whose
    // reply lacks post_id yields 0. Missing rewards read as 0, so no reward text is shown.
    return with(BbsModerationApi) {
        PublishResult(long(data, "post_id", editPostId), int(data, "points_reward", 0), int(data, "exp_reward", 0), string(data, "cover_url"))
    }
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
fun BookCirclePublishScreen(initialParentCateId: Int, editPostId: Long, onBack: () -> Unit, onPublished: (Long) -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val gson = remember { Gson() }
    // The boards shown as chips, filled by the start-up load.
    val parents = remember { mutableStateOf(emptyList<PublishCategoryItem>()) }
    // The channels of the selected board, reloaded by the effect keyed on selectedParentCateId.
    val channels = remember { mutableStateOf(emptyList<PublishCategoryItem>()) }
    // This starts at initialParentCateId, so opening the form from a board page preselects that
    // board.
    val selectedParentCateId = remember { mutableIntStateOf(initialParentCateId) }
    // Zero means no channel is chosen. Publishing then falls back to the board id.
    val selectedCateId = remember { mutableIntStateOf(0) }
    val title = remember { mutableStateOf("") }
    val body = remember { mutableStateOf("") }
    val tags = remember { mutableStateOf("") }
    val editReason = remember { mutableStateOf("") }
    val isPublishing = remember { mutableStateOf(false) }
    val showDiscardConfirm = remember { mutableStateOf(false) }
    // The fetched post is kept here on an edit.
    val original = remember { mutableStateOf<PostDetailData?>(null) }
    val postCards = remember { mutableStateOf(emptyList<BbsPostCardInsertPayload>()) }
    val showPostCardPicker = remember { mutableStateOf(false) }
    val bookCards = remember { mutableStateOf(emptyList<BbsBookCardInsertPayload>()) }
    val showBookCardPicker = remember { mutableStateOf(false) }
    // The media blocks of the post (image, video), filled by importBbsPublishMedia.
    val contentBlocks = remember { mutableStateOf(emptyList<EditBlock>()) }
    val activeTextBlockId = remember { mutableStateOf("") }
    val pendingFocusTextBlockId = remember { mutableStateOf("") }
    val selectedGalleryItems = remember { mutableStateListOf<MessagesLocalMediaItem>() }
    val mediaSending = remember { mutableStateOf(false) }
    val showMediaBrowser = remember { mutableStateOf(false) }
    val albumPanelExpanded = remember { mutableStateOf(false) }
    val manualCoverFileId = remember { mutableStateOf("") }
    val manualCoverPreviewUrl = remember { mutableStateOf("") }
    val coverSelectionDirty = remember { mutableStateOf(false) }
    // Marks whether the next picked file is treated as an image or a video. It has to be set
    // before the picker opens, because GetContent hands back only a uri.
    val pickKind = remember { mutableStateOf("image") }
    // A picked uri is wrapped as a single MessagesLocalMediaItem with id 0 and imported in a
    // coroutine. A cancelled pick (null uri) does nothing.
    val mediaPicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) scope.launch {
            importBbsPublishMedia(
                listOf(MessagesLocalMediaItem(0L, uri, pickKind.value, "", null, "")), selectedGalleryItems, mediaSending,
                showMediaBrowser, albumPanelExpanded, context, contentBlocks, activeTextBlockId, pendingFocusTextBlockId,
                manualCoverFileId, manualCoverPreviewUrl, coverSelectionDirty
            )
        }
    }
    // Recomputed on every composition from contentBlocks, so removals and finished uploads show at
    // once.
    val mediaBlocks = contentBlocks.value.filter { it.type == "image" || it.type == "video" }

    // Runs once per screen. The categories are fetched from the network first (hasCache = false),
    // and the saved cache is used only when that fetch returns null.
    LaunchedEffect(Unit) {
        val prefs = context.getSharedPreferences("bbs_category_cache", Context.MODE_PRIVATE)
        val list = BbsScreenApi.fetchBbsCategories(prefs, gson, hasCache = false) ?: BbsScreenApi.loadCategoryCache(prefs, gson)
        parents.value = list.map { PublishCategoryItem(it.cateId, it.name, it.iconUrl, it.sortOrder) }
        if (editPostId > 0) {
            // If the detail fetch fails, the form simply stays empty.
            fetchPostDetail(context, editPostId)?.let { post ->
                original.value = post
                // Setting the board here restarts the channel effect. The channel id set on the
                // next line then stays selected among the reloaded channels.
                selectedParentCateId.intValue = post.parentCateId
                selectedCateId.intValue = post.cateId
                title.value = post.title
                // Text blocks are joined with a blank line, which is the same separator the save
                // step splits on. Each paragraph therefore comes back as its own text block.
                body.value = post.content.filter { it.type == "text" }.joinToString("\n\n") { it.text }
                // Tags are joined with spaces, which the save step's tag split accepts.
                tags.value = post.tags.joinToString(" ") { it.name }
                postCards.value = post.content.filter { it.type == "post" }.map { BbsPostCardInsertPayload(it.postId, it.title, it.coverUrl) }
                contentBlocks.value = post.content.filter { it.type == "image" || it.type == "video" }
                    .map { EditBlock(type = it.type, fileId = it.fileId, fileUrl = it.fileUrl, coverFileId = it.coverFileId, coverUrl = it.coverUrl) }
                bookCards.value = post.content.filter { it.type == "book" }.map { BbsBookCardInsertPayload(it.bookId, it.articleId, it.title, it.coverUrl) }
            }
        }
    }
    // Reruns on every board change. A board id of 0 or less clears the channels; otherwise the
    // network result is used, falling back to that board's own cache.
    LaunchedEffect(selectedParentCateId.intValue) {
        val parent = selectedParentCateId.intValue
        channels.value = if (parent <= 0) emptyList() else {
            val prefs = BbsScreenApi.channelPrefs(context, parent)
            (BbsScreenApi.fetchBbsChannels(prefs, gson, parent, hasCache = false) ?: BbsScreenApi.loadCategoryCache(prefs, gson))
                .map { PublishCategoryItem(it.cateId, it.name, it.iconUrl, it.sortOrder) }
        }
    }

    // Only title, body and media count as edits. Tags, cards or an edit reason on their own let
    // Back leave without the discard dialog.
    val edited = title.value.isNotBlank() || body.value.isNotBlank() || mediaBlocks.isNotEmpty()
    Column(Modifier.fillMaxSize()) {
        Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth().padding(end = 12.dp)) {
            IconButton(onClick = { if (edited) showDiscardConfirm.value = true else onBack() }) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回") }
            Text(if (editPostId > 0) "编辑帖子" else "发布帖子", fontSize = 18.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
            Button(
                enabled = !isPublishing.value && !mediaSending.value,
                onClick = {
                    val cateId = selectedCateId.intValue.takeIf { it > 0 } ?: selectedParentCateId.intValue
                    when {
                        // The checks run in order: board, title, content. cateId is the channel if
                        // one is chosen, otherwise the board; for example, channel 0 with board 5
                        // gives 5. Media alone satisfies the content check.
                        cateId <= 0 -> showPublishMessageToast(context, "请选择板块")
                        title.value.isBlank() -> showPublishMessageToast(context, "请输入标题")
                        body.value.isBlank() && mediaBlocks.isEmpty() -> showPublishMessageToast(context, "请输入内容")
                        else -> scope.launch {
                            // Disables the button until the request returns, so a second tap can't
                            // send the post twice.
                            isPublishing.value = true
                            // Blocks are built in the order text, media, books, posts. The body
                            // "a\n\n\n\nb" splits into "a", "" and "b", and the blank piece is
                            // dropped. Media still uploading or without a url is left out.
                            val blocks = body.value.split("\n\n").filter { it.isNotBlank() }.map { ContentBlock(type = "text", text = it.trim()) } +
                                mediaBlocks.filter { !it.uploading && it.fileUrl.isNotBlank() }.map { ContentBlock(type = it.type, fileId = it.fileId, fileUrl = it.fileUrl, coverFileId = it.coverFileId, coverUrl = it.coverUrl) } +
                                bookCards.value.map { ContentBlock(type = "book", bookId = it.bookId, articleId = it.articleId, title = it.title, coverUrl = it.coverUrl) } +
                                postCards.value.map { ContentBlock(type = "post", postId = it.postId, title = it.title, coverUrl = it.coverUrl) }
                            // Tags split on spaces and on ASCII and full-width commas, and a
                            // leading "#" is removed. For example, "#a, b a" gives "a", "", "b",
                            // "a", which after filtering and distinct becomes a and b.
                            val tagNames = tags.value.split(' ', ',', '，').map { it.trim().removePrefix("#") }.filter { it.isNotEmpty() }.distinct()
                            val result = publishPost(context, editPostId, cateId, title.value.trim(), blocks, tagNames, editReason.value.trim())
                            // Reset before the result is checked, so a failed request enables the
                            // button again.
                            isPublishing.value = false
                            // The toasts, sync event and navigation run on the main thread.
                            if (result != null) withContext(Dispatchers.Main) {
                                if (editPostId > 0) {
                                    showPublishMessageToast(context, "修改成功")
                                    // Sends the new title, the text blocks joined by single
                                    // newlines, and the tags, so that lists holding this post can
                                    // update it without reloading.
                                    BookCirclePostSyncStore.emit(postId = editPostId, title = title.value.trim(), contentText = blocks.filter { it.type == "text" }.joinToString("\n") { it.text }, tagNames = tagNames)
                                } else {
                                    // Only positive rewards are named. For example, 5 points and 0
                                    // exp show just the points part.
                                    val reward = listOfNotNull(
                                        result.pointsReward.takeIf { it > 0 }?.let { "$it 积分" },
                                        result.expReward.takeIf { it > 0 }?.let { "$it 经验" }
                                    )
                                    showPublishMessageToast(context, if (reward.isEmpty()) "发布成功" else "发布成功，获得 " + reward.joinToString(" "))
                                }
                                // For an edit, this id is the edited post's id, or its fallback.
                                onPublished(result.postId)
                            }
                        }
                    }
                }
            ) { Text(if (editPostId > 0) "保存" else "发布") }
        }
        Column(Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("板块", fontWeight = FontWeight.SemiBold)
            // Each board chip is selected when its id matches the chosen board. Its click handler
            // gets both the board state and the channel state.
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                parents.value.forEach { item ->
                    SelectChip(item.name, selectedParentCateId.intValue == item.cateId, BbsPublishSelectParentCategory(item, selectedParentCateId, selectedCateId))
                }
            }
            if (channels.value.isNotEmpty()) {
                Text("频道", fontWeight = FontWeight.SemiBold)
                val channelItems = channels.value
                LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // The item content is built once from the channel list and the
                    // selected-channel state. It is then called for each index with the current
                    // composer.
                    val content = BbsPublishItemsContent(channelItems, selectedCateId)
                    items(channelItems.size) { index -> content(this, index, currentComposer, 0) }
                }
            }
            // Input past 200 characters is cut off, not rejected.
            OutlinedTextField(value = title.value, onValueChange = { title.value = it.take(200) }, placeholder = { Text("输入帖子标题，最多 200 字") }, modifier = Modifier.fillMaxWidth(), singleLine = true)
            OutlinedTextField(value = body.value, onValueChange = { body.value = it }, placeholder = { Text("输入文字内容...", fontSize = 14.sp) }, modifier = Modifier.fillMaxWidth().heightIn(min = 160.dp))
            mediaBlocks.forEach { block ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    val label = if (block.type == "video") "视频" else "图片"
                    // While uploading, the row shows a percentage; a progress of 0.42 shows 42%,
                    // and a null progress shows 0%. Once done, it shows the file id.
                    Text(if (block.uploading) "$label 上传中 ${((block.uploadProgress ?: 0f) * 100).toInt()}%" else "$label：${block.fileId}", modifier = Modifier.weight(1f))
                    // Removes the block by id from contentBlocks, the source that mediaBlocks is
                    // derived from. The button is disabled while the block uploads.
                    TextButton(onClick = { contentBlocks.value = contentBlocks.value.filterNot { it.id == block.id } }, enabled = !block.uploading) { Text("移除") }
                }
            }
            bookCards.value.forEach { card ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("书籍：${card.title}", modifier = Modifier.weight(1f))
                    // List minus removes the first card equal to this one.
                    TextButton(onClick = { bookCards.value = bookCards.value - card }) { Text("移除") }
                }
            }
            postCards.value.forEach { card ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("帖子：${card.title}", modifier = Modifier.weight(1f))
                    TextButton(onClick = { postCards.value = postCards.value - card }) { Text("移除") }
                }
            }
            Row {
                // The kind is set before launching, because the result callback reads it to tag
                // the uri.
                TextButton(onClick = { pickKind.value = "image"; mediaPicker.launch("image/*") }, enabled = !mediaSending.value) { Text("插入图片") }
                TextButton(onClick = { pickKind.value = "video"; mediaPicker.launch("video/*") }, enabled = !mediaSending.value) { Text("插入视频") }
            }
            Row {
                TextButton(onClick = { showBookCardPicker.value = true }) { Text("插入书籍卡片") }
                TextButton(onClick = { showPostCardPicker.value = true }) { Text("插入帖子卡片") }
            }
            OutlinedTextField(value = tags.value, onValueChange = { tags.value = it }, placeholder = { Text("标签，用空格分隔") }, modifier = Modifier.fillMaxWidth(), singleLine = true)
            if (editPostId > 0) {
                OutlinedTextField(value = editReason.value, onValueChange = { editReason.value = it }, placeholder = { Text("选填，简单说明本次修改了什么") }, modifier = Modifier.fillMaxWidth())
            }
        }
    }
    // A post card whose postId is already listed is not added again.
    BbsPostCardPickerSheet(
        visible = showPostCardPicker.value,
        onDismiss = { showPostCardPicker.value = false },
        onInsert = { card -> if (postCards.value.none { it.postId == card.postId }) postCards.value = postCards.value + card }
    )
    // A book card counts as a duplicate when both bookId and articleId match.
    BbsBookCardPickerSheet(
        visible = showBookCardPicker.value,
        onDismiss = { showBookCardPicker.value = false },
        onInsert = { card -> if (bookCards.value.none { it.bookId == card.bookId && it.articleId == card.articleId }) bookCards.value = bookCards.value + card }
    )
    // Confirming hides the dialog before leaving. Dismissing keeps every field as it is.
    if (showDiscardConfirm.value) {
        AlertDialog(
            onDismissRequest = { showDiscardConfirm.value = false },
            title = { Text("放弃本次编辑") },
            text = { Text("当前修改尚未保存，确定直接返回吗？") },
            confirmButton = { TextButton(onClick = { showDiscardConfirm.value = false; onBack() }) { Text("放弃") } },
            dismissButton = { TextButton(onClick = { showDiscardConfirm.value = false }) { Text("继续编辑") } }
        )
    }
}
