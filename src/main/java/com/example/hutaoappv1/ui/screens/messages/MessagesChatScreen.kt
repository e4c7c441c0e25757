/*
 * Builds the chat screen for one session. It collects the session, its messages and the local
 * message count from the IM repository, turns the messages into list items, and draws the header,
 * the timeline, the composer and the overlays. Nearly all UI state lives in remembered
 * MutableStates created in MessagesChatScreen and handed to action objects and helper composables,
 * which change it in place. Repository calls run in the screen's coroutine scope, and any failure
 * text lands in operationHint, which one effect turns into a snackbar and then clears. The bubble,
 * content, preview and merge-detail composables below only render what they are given, apart from
 * a bubble's menu flag and a text's layout holder.
 */
package com.example.hutaoappv1.ui.screens.messages

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.hutaoappv1.im.data.local.ImMessageEntity
import com.example.hutaoappv1.im.data.local.ImSessionType
import androidx.compose.material.icons.filled.MoreHoriz
import androidx.compose.material.icons.filled.AddCircleOutline
import androidx.compose.material.icons.filled.EmojiEmotions
import com.example.hutaoappv1.im.rememberImRepository
import com.example.hutaoappv1.im.repository.ImMergeDetailState
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.foundation.Image
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.runtime.produceState
import android.graphics.BitmapFactory
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import com.example.hutaoappv1.ui.theme.LocalAppColors
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.launch
import androidx.compose.material3.AlertDialog
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import com.example.hutaoappv1.im.data.local.ImSpecialSessionId
import com.example.hutaoappv1.ui.screens.ForwardMessageAction
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeoutOrNull

/**
 * One chat: the timeline (older pages on demand, a time line between messages more than five
 * minutes apart), the read mark, and the composer for text with reply. The draft is kept per
 * session.
 */
@Composable
fun MessagesChatScreen(
    chatId: String,
    onBack: () -> Unit,
    onNavigateToReader: (Int, Int, String) -> Unit = { _, _, _ -> },
    onNavigateToBookDetail: (Int) -> Unit = {},
    onNavigateToPostDetail: (Long) -> Unit = {},
    onNavigateToLocalTextReader: (String, String) -> Unit = { _, _ -> },
    onNavigateToGroupInviteHandle: (String) -> Unit = {},
    onOpenWebLink: (String) -> Unit = {},
    onNavigateToChatSettings: () -> Unit = {},
    onNavigateToGroupSettings: (String) -> Unit = {},
    onOpenUserProfile: (String) -> Unit = {},
) {
    val colors = LocalAppColors.current
    val context = LocalContext.current
    val repository = rememberImRepository()
    val coroutineScope = rememberCoroutineScope()
    // Null until the session flow first emits. Keying remember on chatId builds a new flow when
    // the chat changes.
    val session by remember(repository, chatId) { repository.observeSession(chatId) }.collectAsState(initial = null)
    // Kept as a State rather than a delegate, because buildMessagesChatMessages,
    // hasInternalSeqGapOf and the older-page loader take the State itself.
    val messageEntities = remember(repository, chatId) { repository.observeMessages(chatId) }
        .collectAsState(initial = emptyList<ImMessageEntity>())
    // Count of messages stored locally for this chat, 0 before the first emission. It is passed to
    // the older-page loader.
    val localMessageCount = remember(repository, chatId) { repository.observeMessageCount(chatId) }
        .collectAsState(initial = 0)
    val inputValue = remember { mutableStateOf(TextFieldValue("")) }
    // Set once the session's stored draft has been copied into the input, so later session
    // emissions never overwrite what the user has typed.
    val draftLoaded = remember { mutableStateOf(false) }
    val replyingMessage = remember { mutableStateOf<MessagesChatMessage?>(null) }
    // Uids added through @TA. sendText keeps only those the draft still mentions.
    val mentionedUidSet = remember { mutableStateListOf<String>() }
    val operationHint = remember { mutableStateOf("") }
    val olderMessagesExhausted = remember { mutableStateOf(false) }
    // True while a reply jump scrolls. The bottom auto-scroll skips its work meanwhile, and the
    // older-page loader also receives the flag.
    val programmaticScrolling = remember { mutableStateOf(false) }
    // The recorder, temp file and player are held here so the chat's voice disposer receives them.
    val voiceTempFile = remember { mutableStateOf<File?>(null) }
    val mediaRecorder = remember { mutableStateOf<android.media.MediaRecorder?>(null) }
    val voicePlayer = remember { mutableStateOf<android.media.MediaPlayer?>(null) }
    val listState = rememberLazyListState()
    val focusManager = LocalFocusManager.current
    val keyboardController = LocalSoftwareKeyboardController.current
    val showEmojiPanel = remember { mutableStateOf(false) }
    val mediaPanel = remember { MessagesChatMediaPanelState() }
    val previewImageUrl = remember { mutableStateOf("") }
    val previewVideoUrl = remember { mutableStateOf("") }
    // Compared with each bubble's id to choose which one shows videoDownloadProgress. The text
    // download uses the same pattern.
    val videoDownloadingMsgId = remember { mutableStateOf("") }
    val videoDownloadProgress = remember { mutableStateOf(0f) }
    // Only the bubble whose id matches gets the playing flag and the playback progress.
    val playingVoiceMsgId = remember { mutableStateOf("") }
    val voicePlayProgress = remember { mutableStateOf(0f) }
    val textDownloadingMsgId = remember { mutableStateOf("") }
    val textDownloadProgress = remember { mutableStateOf(0f) }
    val mergeDetailLoading = remember { mutableStateOf(false) }
    // Non-null while a merge-forward detail is open. The overlay near the end closes it by writing
    // null.
    val mergeDetailState = remember { mutableStateOf<ImMergeDetailState?>(null) }
    val snackbarHostState = remember { SnackbarHostState() }
    // Selection, forward, reply jump and @mention (job 8 and the reply/mention part of job 3).
    val selectionMode = remember { mutableStateOf(false) }
    val selectedMessageIds = remember { mutableStateListOf<String>() }
    val forwardingMessage = remember { mutableStateOf<MessagesChatMessage?>(null) }
    val mergeForwardMode = remember { mutableStateOf(false) }
    val showForwardTargetDialog = remember { mutableStateOf(false) }
    // Server msgId of a reply target to jump to. 0 means no jump is pending.
    val pendingReplyJumpMsgId = remember { mutableStateOf(0L) }
    // Id of the bubble drawn with the highlight colour after a jump.
    val highlightedMessageId = remember { mutableStateOf<String?>(null) }
    val isVoiceMode = remember { mutableStateOf(false) }
    // Lets MentionSenderAction move focus to the input after it adds an @label.
    val inputFocusRequester = remember { FocusRequester() }
    // Collected even while the forward dialog is closed, so the target list is ready when the
    // dialog opens.
    val forwardSessions by remember(repository) { repository.observeSessions() }.collectAsState(initial = emptyList())

    // The block's last expression is this effect's dispose result. The VoiceRecordingDisposer
    // built here therefore holds the cleanup that runs when chatId changes or the screen leaves.
    // The active session is set first.
    DisposableEffect(chatId) {
        repository.setActiveSession(chatId)
        VoiceRecordingDisposer(repository, coroutineScope, this, voiceTempFile, chatId, mediaRecorder, voicePlayer)
    }
    // A second effect on the same key. Its disposer receives the live input and draftLoaded
    // states, so at cleanup it sees the text as it stands when the chat is left.
    DisposableEffect(chatId) { ChatDraftDisposer(chatId, draftLoaded, inputValue) }
    // Keyed on whether a session exists, so the body runs when the first session arrives, not on
    // every later emission. draftLoaded also prevents a second copy.
    LaunchedEffect(session != null) {
        val loaded = session ?: return@LaunchedEffect
        if (!draftLoaded.value) {
            inputValue.value = TextFieldValue(loaded.draftText)
            draftLoaded.value = true
        }
    }
    // Fetches from the server only when nothing is stored locally. A chat with stored messages
    // opens from its local copy.
    LaunchedEffect(chatId) {
        if (repository.countLocalMessages(chatId) == 0) repository.refreshSessionMessages(chatId)
    }
    // Marking read is keyed on the newest msgId, so it runs on open and again each time a newer
    // message lands at the end.
    val lastMsgId = messageEntities.value.lastOrNull()?.msgId
    LaunchedEffect(lastMsgId) { markChatRead(repository, chatId) }
    LaunchedEffect(operationHint.value) {
        // A blank hint returns at once. This is also how the effect ends after the clearing below
        // restarts it.
        val hint = operationHint.value.ifBlank { return@LaunchedEffect }
        // Cleared once shown: clearing first would restart this effect and cancel the snackbar.
        snackbarHostState.showSnackbar(hint)
        operationHint.value = ""
    }

    // Rebuilt on every recomposition. While the session is missing, 0 is passed as clearMsgId.
    val messages = buildMessagesChatMessages(messageEntities, session?.clearMsgId ?: 0L)
    // Remembered against messages, so timeline rows are recomputed only when the message list
    // differs.
    val items = remember(messages) { buildMessagesChatListItems(messages) }
    // The lazy list has the older-messages header at index 0, so index items.size is the last row.
    // For example, with 3 items the list has 4 rows and scrollToItem(3) lands on the last. Skipped
    // while a reply jump is scrolling.
    LaunchedEffect(items.lastOrNull()?.stableId) {
        if (items.isNotEmpty() && !programmaticScrolling.value) listState.scrollToItem(items.size)
    }
    // rememberUpdatedState lets the derived selection and the long-running jump effect read the
    // latest lists without being restarted.
    val currentMessages = rememberUpdatedState(messages)
    // Keeps timeline order and leaves out selected ids whose message is no longer loaded.
    val selectedMessages = remember { derivedStateOf { currentMessages.value.filter { it.id in selectedMessageIds } } }
    val currentItems = rememberUpdatedState(items)
    // Messages missing between the stored ones (a seq skipped): the newest page is fetched again.
    val seqGap = hasInternalSeqGapOf(messageEntities)
    // Keyed on the boolean, so a refresh starts when a gap appears, not on every recomposition
    // while the gap lasts.
    LaunchedEffect(seqGap) { if (seqGap) repository.refreshSessionMessages(chatId) }
    // A tap on a replied message's preview: show it (paging older ones in as needed) and mark it.
    LaunchedEffect(pendingReplyJumpMsgId.value) {
        // An id of zero or below means there is nothing to jump to.
        val target = pendingReplyJumpMsgId.value.takeIf { it > 0 } ?: return@LaunchedEffect
        // Searches currentItems, so each call sees the list as it stands after paging.
        fun indexOfTarget() = currentItems.value.indexOfFirst { it is MessagesChatListBubbleItem && it.message.serverMsgId == target }
        var index = indexOfTarget()
        var rounds = 0
        // At most 50 rounds, since rounds++ < 50 passes for 0 through 49. A round ends the search
        // when every stored message is already loaded and loadOlderMessages reports nothing more.
        // Otherwise it widens the window to the local count and waits up to 5 seconds for the
        // target to appear.
        while (index < 0 && rounds++ < 50) {
            if (messageEntities.value.size >= repository.countLocalMessages(chatId) && !repository.loadOlderMessages(chatId)) break
            repository.ensureMessageWindowAtLeast(chatId, repository.countLocalMessages(chatId))
            withTimeoutOrNull(5_000) { snapshotFlow { currentItems.value }.first { list -> list.any { it is MessagesChatListBubbleItem && it.message.serverMsgId == target } } }
            index = indexOfTarget()
        }
        // Reset before reporting, so the key returns to 0 and a later tap on the same reply starts
        // a new jump.
        pendingReplyJumpMsgId.value = 0L
        if (index < 0) {
            operationHint.value = "原消息不存在或已被删除"
            return@LaunchedEffect
        }
        // The header row shifts every item down by one, hence index + 1. The flag stops the bottom
        // auto-scroll from undoing the jump meanwhile.
        programmaticScrolling.value = true
        listState.scrollToItem(index + 1)
        programmaticScrolling.value = false
        // Uses the bubble's own id, which is what each row compares with highlightedMessageId.
        highlightedMessageId.value = (currentItems.value[index] as MessagesChatListBubbleItem).message.id
        operationHint.value = ""
    }
    // Built anew on each recomposition from the current states. Its suspend execute is launched
    // from the header button.
    val loadOlder = LoadOlderMessagesLambda(
        listState, repository, chatId, messageEntities, localMessageCount,
        olderMessagesExhausted, operationHint, programmaticScrolling
    )

    // Runs when 发送 is tapped or the composer panels call it. Example: if u1 sent messages as 小明,
    // u1 is kept only while the trimmed text contains "@小明". A uid with no loaded message is
    // always kept. Kept uids join with commas, and an empty join becomes null. Input, reply and
    // mentions are cleared before the coroutine starts.
    val sendText: () -> Unit = {
        val text = inputValue.value.text.trim()
        val reply = replyingMessage.value
        // A uid stays mentioned while the draft holds its "@label" as MentionSenderAction wrote it;
        // one whose messages are no longer loaded is kept.
        val atUids = mentionedUidSet.filter { uid ->
            messages.none { it.senderUid == uid } ||
                messages.any { it.senderUid == uid && text.contains("@" + it.senderName.ifBlank { uid }.trim().removePrefix("@")) }
        }.joinToString(",").ifBlank { null }
        inputValue.value = TextFieldValue("")
        replyingMessage.value = null
        mentionedUidSet.clear()
        persistRecentMessagesChatEmojis(context, extractUsedMessagesChatEmojis(text))
        coroutineScope.launch {
            // Only the captured text, reply id and uids reach the repository. A failure shows its
            // message, or 发送失败, as the hint.
            repository.sendTextMessage(chatId, text, reply?.serverMsgId, atUids)
                .onFailure { operationHint.value = it.message ?: "发送失败" }
        }
    }

    Box(Modifier.fillMaxSize().background(colors.background)) {
        Column(Modifier.fillMaxSize()) {
            Row(Modifier.fillMaxWidth().background(colors.surface), verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回") }
                // A blank or missing display name falls back to 聊天.
                Text(
                    session?.displayName?.ifBlank { null } ?: "聊天",
                    color = colors.textPrimary,
                    fontSize = 17.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f)
                )
                val groupId = session?.groupId
                // Direct chats, and group chats with a groupId, get the settings button; a group
                // without a groupId gets none. The click goes to group settings whenever groupId
                // is set.
                if (session?.sessionType == ImSessionType.DIRECT || (session?.sessionType == ImSessionType.GROUP && groupId != null)) {
                    IconButton(onClick = { if (groupId != null) onNavigateToGroupSettings(groupId) else onNavigateToChatSettings() }) {
                        Icon(Icons.Filled.MoreHoriz, contentDescription = "聊天设置")
                    }
                }
            }
            HorizontalDivider(color = colors.divider)
            LazyColumn(Modifier.weight(1f).fillMaxWidth(), state = listState) {
                // Always the first row, which is why list indices are one more than item indices.
                item(key = "older") {
                    Box(Modifier.fillMaxWidth().padding(8.dp), contentAlignment = Alignment.Center) {
                        if (olderMessagesExhausted.value) {
                            Text("没有更早消息了", color = colors.textHint, fontSize = 12.sp)
                        } else {
                            // The loader suspends, so it runs in the screen's scope.
                            // olderMessagesExhausted swaps this button for the end text.
                            TextButton(onClick = { coroutineScope.launch { loadOlder.execute() } }) {
                                Text("查看更早消息", fontSize = 12.sp)
                            }
                        }
                    }
                }
                // Keying rows by stableId keeps each row's remembered state, such as a bubble's
                // open menu, with its message when older pages are added above.
                items(items.size, key = { items[it].stableId }) { index ->
                    when (val item = items[index]) {
                        is MessagesChatListTimelineItem -> MessagesChatTimelineDivider(item.text)
                        is MessagesChatListUnreadDividerItem -> MessagesChatUnreadDivider(item.text)
                        is MessagesChatListBubbleItem -> {
                            val message = item.message
                            Box {
                            MessagesChatBubbleRow(
                                message = message,
                                selectionMode = selectionMode.value,
                                isSelected = message.id in selectedMessageIds,
                                isHighlighted = highlightedMessageId.value == message.id,
                                onSelectToggle = ToggleMessageSelection(selectedMessageIds, message, selectionMode),
                                onMentionClick = if (!message.isSelf && session?.sessionType == ImSessionType.GROUP && message.senderUid.isNotBlank()) {
                                    MentionSenderAction(mentionedUidSet, message, inputFocusRequester, keyboardController, isVoiceMode, showEmojiPanel, inputValue)
                                } else null,
                                onReplyPreviewClick = message.replyToMsgId?.let { ReplyJumpAction(it, pendingReplyJumpMsgId, operationHint) },
                                onForwardClick = if (message.sendStatus == 1) {
                                    ForwardMessageAction(message, forwardingMessage, mergeForwardMode, showForwardTargetDialog)
                                } else null,
                                onToggleMultiSelect = if (message.serverMsgId != null) {
                                    SelectOnlyMessageLambda(selectedMessageIds, message, selectionMode)
                                } else null,
                                onLongPress = MessageClickAction(
                                    focusManager, keyboardController, message, context, coroutineScope, this,
                                    voicePlayer, onNavigateToLocalTextReader, onNavigateToReader,
                                    onNavigateToBookDetail, onNavigateToPostDetail, onNavigateToGroupInviteHandle,
                                    showEmojiPanel, previewImageUrl, operationHint, videoDownloadingMsgId,
                                    previewVideoUrl, videoDownloadProgress, playingVoiceMsgId, voicePlayProgress,
                                    textDownloadingMsgId, textDownloadProgress, repository, mergeDetailLoading,
                                    mergeDetailState
                                ),
                                onAvatarClick = remember(onOpenUserProfile, message) { OpenSenderProfileAction(onOpenUserProfile, message) },
                                onRetryClick = if (message.serverMsgId != null) {
                                    { replyingMessage.value = message }
                                } else null,
                                onRecallClick = if (message.canRecall) {
                                    {
                                        coroutineScope.launch {
                                            // A message without a server id ends the coroutine
                                            // without calling the repository.
                                            repository.recallMessage(chatId, message.serverMsgId ?: return@launch)
                                                .onFailure { operationHint.value = it.message ?: "撤回失败" }
                                        }
                                    }
                                } else null,
                                onOpenWebLink = onOpenWebLink,
                                onResendClick = if (message.isSelf && message.sendStatus == 2) {
                                    RetryMessagesChatMessageAction(coroutineScope, message, repository, context, operationHint)
                                } else null,
                                // 删除: a failed message of this device; 添加到表情: an image or sticker's file.
                                onQuoteClick = if (message.isSelf && message.sendStatus == 2) {
                                    DeleteMessageLambda(coroutineScope, repository, message, operationHint)
                                } else null,
                                onHighlightLinks = if ((message.contentType == "image" || message.contentType == "sticker") && message.fileId.isNotBlank()) {
                                    AddStickerLauncher(coroutineScope, repository, message, operationHint)
                                } else null,
                                uploadProgress = repository.uploadProgress.value[message.localId.toString()],
                                downloadProgress = when (message.id) {
                                    videoDownloadingMsgId.value -> videoDownloadProgress.value
                                    textDownloadingMsgId.value -> textDownloadProgress.value
                                    else -> null
                                },
                                isVoicePlaying = playingVoiceMsgId.value == message.id,
                                voicePlayProgress = if (playingVoiceMsgId.value == message.id) voicePlayProgress.value else 0f,
                            )
                            }
                        }
                    }
                }
            }
            // Shown while a reply is pending. A message without text is described by its type
            // label, for example [图片] for an image.
            replyingMessage.value?.let { reply ->
                Row(
                    Modifier.fillMaxWidth().background(colors.card).padding(horizontal = 12.dp, vertical = 6.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        "回复 ${reply.senderName}：${reply.text.ifBlank { messagesContentTypeLabel(reply.contentType) }}",
                        color = colors.textSecondary,
                        fontSize = 12.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.weight(1f)
                    )
                    TextButton(onClick = { replyingMessage.value = null }) { Text("取消") }
                }
            }
            if (selectionMode.value) {
                // Multi-select: the count, 取消 and 合并转发 in place of the composer.
                Row(
                    Modifier.fillMaxWidth().background(colors.surface).padding(8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text("已选 ${selectedMessageIds.size} 条", color = colors.textSecondary, fontSize = 14.sp, modifier = Modifier.weight(1f))
                    TextButton(
                        onClick = { selectionMode.value = false; selectedMessageIds.clear() },
                        content = `ComposableSingletons$MessagesChatMainScreenKt`.cancelLabel
                    )
                    Button(
                        enabled = selectedMessages.value.any { it.serverMsgId != null },
                        onClick = { mergeForwardMode.value = true; forwardingMessage.value = null; showForwardTargetDialog.value = true },
                        content = `ComposableSingletons$MessagesChatMainScreenKt`.mergeForwardLabel
                    )
                }
            } else Row(
                Modifier.fillMaxWidth().background(colors.surface).padding(8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The emoji and more panels exclude each other, and focus leaves the text field
                // before either toggles.
                IconButton(onClick = {
                    focusManager.clearFocus()
                    mediaPanel.showMorePanel.value = false
                    showEmojiPanel.value = !showEmojiPanel.value
                }) { Icon(Icons.Filled.EmojiEmotions, contentDescription = "表情") }
                IconButton(onClick = {
                    focusManager.clearFocus()
                    showEmojiPanel.value = false
                    mediaPanel.showMorePanel.value = !mediaPanel.showMorePanel.value
                }) { Icon(Icons.Filled.AddCircleOutline, contentDescription = "更多") }
                OutlinedTextField(
                    value = inputValue.value,
                    onValueChange = { inputValue.value = it },
                    placeholder = { Text("发消息") },
                    maxLines = 4,
                    modifier = Modifier.weight(1f).focusRequester(inputFocusRequester)
                )
                Spacer(Modifier.width(8.dp))
                // Blank or whitespace-only input disables 发送, matching the trim in sendText, so an
                // empty text is never sent from here.
                Button(
                    enabled = inputValue.value.text.isNotBlank(),
                    onClick = sendText
                ) { Text("发送") }
            }
            // The panels receive sendText, so they can send the current input the same way.
            MessagesChatComposerPanels(mediaPanel, showEmojiPanel, chatId, repository, inputValue, operationHint, sendText)
        }
        // Each preview is composed only while its URL is non-blank, and writing an empty string
        // closes it.
        if (previewImageUrl.value.isNotBlank()) {
            MessagesImagePreview(previewImageUrl, operationHint)
        }
        if (previewVideoUrl.value.isNotBlank()) {
            MessagesVideoPreview(previewVideoUrl, operationHint)
        }
        if (showForwardTargetDialog.value) {
            // The sessions to forward to, this one included; the virtual friend-apply row is not a chat.
            val targets = forwardSessions.filter { it.sessionId != ImSpecialSessionId.FRIEND_APPLY }
            // One row builder shared by all targets. It gets every state a forward touches, so a
            // row's click can send and reset the dialog states.
            val targetRow = ForwardTargetItemContent(
                targets, coroutineScope, mergeForwardMode, repository, chatId, operationHint, selectionMode,
                selectedMessageIds, forwardingMessage, showForwardTargetDialog, colors, selectedMessages
            )
            AlertDialog(
                onDismissRequest = { showForwardTargetDialog.value = false; forwardingMessage.value = null; mergeForwardMode.value = false },
                title = { Text(if (mergeForwardMode.value) "合并转发到" else "转发到") },
                text = {
                    if (targets.isEmpty()) {
                        Text("暂无可转发的会话", color = colors.textSecondary, fontSize = 14.sp)
                    } else {
                        LazyColumn(Modifier.height(320.dp)) {
                            items(
                                targets.size,
                                key = ForwardTargetLazyItemKey({ it.sessionId }, targets),
                                contentType = ForwardTargetLazyItemContentType({ null }, targets)
                            ) { targetRow(this, it) }
                        }
                    }
                },
                confirmButton = {},
                dismissButton = {
                    TextButton(
                        onClick = { showForwardTargetDialog.value = false; forwardingMessage.value = null; mergeForwardMode.value = false },
                        content = `ComposableSingletons$MessagesChatMainScreenKt`.cancelLabel
                    )
                }
            )
        }
        // Drawn above the chat while a merge detail is loaded. 关闭 writes null.
        mergeDetailState.value?.let { detail ->
            MessagesMergeDetailOverlay(detail) { mergeDetailState.value = null }
        }
        MessagesChatMediaBrowserHost(mediaPanel, showEmojiPanel, chatId, repository, operationHint, coroutineScope)
        // Raised 72 dp from the bottom, so snackbars sit above the composer row.
        SnackbarHost(snackbarHostState, Modifier.align(Alignment.BottomCenter).padding(bottom = 72.dp)) { data ->
            `ComposableSingletons$MessagesChatScreensKt`.chatSnackbar(data)
        }
    }
}

/** Bubbles, with a time line before a message that comes more than five minutes after the one before. */
internal fun buildMessagesChatListItems(messages: List<MessagesChatMessage>): List<MessagesChatListItem> {
    val items = mutableListOf<MessagesChatListItem>()
    // Starts at 0, so the first message with a real epoch time always gets a time line.
    var previousTime = 0L
    for (message in messages) {
        // The gap must be strictly more than 300,000 ms. Messages at 10:00 and 10:04 share a line,
        // 10:09 (exactly five minutes after 10:04) gets none, and 10:15 gets a new one. A
        // createTime of 0 or below never gets a line.
        if (message.createTime > 0 && message.createTime - previousTime > 5 * 60_000L) {
            items += MessagesChatListTimelineItem(
                text = SimpleDateFormat("MM-dd HH:mm", Locale.CHINA).format(Date(message.createTime)),
                stableId = "time_${message.id}"
            )
        }
        // Messages without a time leave previousTime unchanged, so the gap is measured across
        // them.
        if (message.createTime > 0) previousTime = message.createTime
        items += MessagesChatListBubbleItem(message)
    }
    return items
}

/** What a message of a type without text shows in previews. */
internal fun messagesContentTypeLabel(contentType: String): String = when (contentType) {
    "image" -> "[图片]"
    "video" -> "[视频]"
    "voice" -> "[语音]"
    "sticker" -> "[表情]"
    "file" -> "[文件]"
    "forward" -> "[转发]"
    "merge_forward" -> "[聊天记录]"
    "share_novel" -> "[小说]"
    "share_post" -> "[帖子]"
    "group_invite" -> "[群邀请]"
    else -> "[消息]"
}

/**
 * Centred small text between bubbles, already formatted by buildMessagesChatListItems.
 */
@Composable
internal fun MessagesChatTimelineDivider(text: String) {
    Box(Modifier.fillMaxWidth().padding(vertical = 6.dp), contentAlignment = Alignment.Center) {
        Text(text, color = LocalAppColors.current.textHint, fontSize = 11.sp)
    }
}

/**
 * Text between two coloured rules that split the row's free width equally.
 */
@Composable
internal fun MessagesChatUnreadDivider(text: String) {
    Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
        HorizontalDivider(Modifier.weight(1f), color = Color(0xFF2F80ED))
        Text(text, color = Color(0xFF2F80ED), fontSize = 11.sp, modifier = Modifier.padding(horizontal = 8.dp))
        HorizontalDivider(Modifier.weight(1f), color = Color(0xFF2F80ED))
    }
}

/**
 * One message: recalled and system messages as a centred line; others as a bubble (own on the
 * right) with the sender, the replied message, the content by type and the send state. A tap runs
 * [onLongPress] (the message's own action: preview, play, open a card) or toggles it in selection
 * mode; a long-press opens the menu of the actions given.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun MessagesChatBubbleRow(
    message: MessagesChatMessage,
    selectionMode: Boolean = false,
    isSelected: Boolean = false,
    isHighlighted: Boolean = false,
    onSelectToggle: () -> Unit = {},
    onLongPress: () -> Unit = {},
    onAvatarClick: (() -> Unit)? = null,
    onMentionClick: (() -> Unit)? = null,
    onReplyPreviewClick: (() -> Unit)? = null,
    onRetryClick: (() -> Unit)? = null,
    onRecallClick: (() -> Unit)? = null,
    onForwardClick: (() -> Unit)? = null,
    onResendClick: (() -> Unit)? = null,
    onQuoteClick: (() -> Unit)? = null,
    onToggleMultiSelect: (() -> Unit)? = null,
    onHighlightLinks: (() -> Unit)? = null,
    onOpenWebLink: (String) -> Unit = {},
    onCopyText: (() -> Unit)? = null,
    uploadProgress: Float? = null,
    downloadProgress: Float? = null,
    isVoicePlaying: Boolean = false,
    voicePlayProgress: Float = 0f,
) {
    val colors = LocalAppColors.current
    // Recalled, system and notice messages return here as a centred line before the menu state
    // exists, so they get no menu, selection or avatar.
    if (message.isRecalled || message.contentType == "system" || message.isSystemNotice) {
        Box(Modifier.fillMaxWidth().padding(vertical = 4.dp), contentAlignment = Alignment.Center) {
            Text(message.text, color = colors.textHint, fontSize = 12.sp)
        }
        return
    }
    val menuOpen = remember { mutableStateOf(false) }
    // Highlight wins over selection when both apply.
    val rowBackground = when {
        isHighlighted -> Color(0x332F80ED)
        isSelected -> Color(0x1A2F80ED)
        else -> Color.Transparent
    }
    Row(
        Modifier.fillMaxWidth().background(rowBackground).padding(horizontal = 12.dp, vertical = 4.dp),
        horizontalArrangement = if (message.isSelf) Arrangement.End else Arrangement.Start
    ) {
        // Only other people's messages show the avatar, and it is clickable only when
        // onAvatarClick is given.
        if (!message.isSelf) {
            Box(Modifier.clickable(enabled = onAvatarClick != null) { onAvatarClick?.invoke() }) {
                val (background, text) = messagesAvatarColors(message.senderUid)
                // Uses senderShortName, or the first character of senderName when that is blank.
                MessagesAvatarCircle(message.senderShortName.ifBlank { message.senderName.take(1) }, background, text, message.senderAvatar, 36.dp)
            }
            Spacer(Modifier.width(8.dp))
        }
        // The content column is capped at 260 dp and aligned to the bubble's side.
        Column(horizontalAlignment = if (message.isSelf) Alignment.End else Alignment.Start, modifier = Modifier.widthIn(max = 260.dp)) {
            if (!message.isSelf) Text(message.senderName, color = colors.textHint, fontSize = 11.sp)
            // The quoted line appears whenever replyToMsgId is set, even when no jump action is
            // supplied.
            if (message.replyToMsgId != null) {
                Text(
                    "${message.replySenderName}：${message.replyPreview}",
                    color = colors.textSecondary,
                    fontSize = 11.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier
                        .padding(vertical = 2.dp)
                        .clip(RoundedCornerShape(6.dp))
                        .background(colors.card)
                        .clickable(enabled = onReplyPreviewClick != null) { onReplyPreviewClick?.invoke() }
                        .padding(horizontal = 6.dp, vertical = 2.dp)
                )
            }
            Box {
                // In selection mode a tap toggles selection and a long-press does nothing.
                // Otherwise a tap runs onLongPress and a long-press opens the menu.
                Box(
                    Modifier
                        .clip(RoundedCornerShape(12.dp))
                        .background(if (message.isSelf) Color(0xFF2F80ED) else colors.surface)
                        .combinedClickable(
                            onClick = { if (selectionMode) onSelectToggle() else onLongPress() },
                            onLongClick = { if (!selectionMode) menuOpen.value = true }
                        )
                        .padding(10.dp)
                ) {
                    MessagesChatBubbleContent(message, isVoicePlaying, voicePlayProgress, onOpenWebLink)
                }
                // Menu order is fixed, and entries with a null action are left out. Each item
                // closes the menu before running its action.
                DropdownMenu(expanded = menuOpen.value, onDismissRequest = { menuOpen.value = false }) {
                    listOf(
                        "回复" to onRetryClick,
                        "@TA" to onMentionClick,
                        "转发" to onForwardClick,
                        "撤回" to onRecallClick,
                        "重发" to onResendClick,
                        "删除" to onQuoteClick,
                        "多选" to onToggleMultiSelect,
                        "添加到表情" to onHighlightLinks,
                        "选择" to onCopyText,
                    ).forEach { (label, action) ->
                        if (action != null) {
                            DropdownMenuItem(text = { Text(label) }, onClick = { menuOpen.value = false; action() })
                        }
                    }
                }
            }
            // Upload progress wins when both are given. With neither, no bar is drawn.
            val progress = uploadProgress ?: downloadProgress
            if (progress != null) {
                LinearProgressIndicator(progress = { progress }, modifier = Modifier.width(120.dp).padding(top = 2.dp))
            }
            when {
                // sendStatus 0 shows 发送中…, 2 shows the failure line, and any other value shows
                // nothing. For example, errorMessage 超时 with a resend action gives 发送失败：超时，点击重发.
                message.isSelf && message.sendStatus == 0 -> Text("发送中…", color = colors.textHint, fontSize = 11.sp)
                message.isSelf && message.sendStatus == 2 -> Text(
                    "发送失败" + message.errorMessage.takeIf { it.isNotBlank() }?.let { "：$it" }.orEmpty() +
                        if (onResendClick != null) "，点击重发" else "",
                    color = Color(0xFFE53935),
                    fontSize = 11.sp,
                    modifier = Modifier.clickable(enabled = onResendClick != null) { onResendClick?.invoke() }
                )
            }
        }
    }
}

/** The inside of a bubble by content type. */
@Composable
private fun MessagesChatBubbleContent(
    message: MessagesChatMessage,
    isVoicePlaying: Boolean,
    voicePlayProgress: Float,
    onOpenWebLink: (String) -> Unit,
) {
    // White on own blue bubbles, otherwise the theme's primary text colour.
    val textColor = if (message.isSelf) Color.White else LocalAppColors.current.textPrimary
    when (message.contentType) {
        "text" -> {
            // The mention flag is on when atUids is non-empty or the message mentions all.
            val annotated = buildMessagesRichAnnotatedText(
                message.text, message.isSelf, message.atUids.isNotBlank() || message.isAtAll
            )
            // A tap on a link opens it in the in-app browser; text without links keeps the bubble's presses.
            var layout by remember { mutableStateOf<TextLayoutResult?>(null) }
            // Looks for URL annotations across the whole text.
            val hasLinks = annotated.hasStringAnnotations(MESSAGES_URL_ANNOTATION_TAG, 0, annotated.length)
            Text(
                annotated, color = textColor, fontSize = 15.sp, inlineContent = rememberMessagesEmojiInlineContent(message.text, 18.sp),
                onTextLayout = { layout = it },
                modifier = if (!hasLinks) Modifier else Modifier.pointerInput(annotated) {
                    // The tap position is mapped to a character offset through the latest layout.
                    // An offset inside a URL annotation opens that URL, and a tap before any
                    // layout exists does nothing.
                    detectTapGestures { position ->
                        val offset = layout?.getOffsetForPosition(position) ?: return@detectTapGestures
                        annotated.getStringAnnotations(MESSAGES_URL_ANNOTATION_TAG, offset, offset).firstOrNull()?.let { onOpenWebLink(it.item) }
                    }
                }
            )
        }
        "image", "sticker" -> Box(
            Modifier
                .width(if (message.contentType == "sticker") 96.dp else 160.dp)
                .aspectRatio(if (message.contentType == "sticker") 1f else message.aspectRatio.coerceIn(0.5f, 2f))
                .border(1.dp, Color(0x11000000)),
            contentAlignment = Alignment.Center
        ) {
            // Images and stickers show only a type label in a fixed frame. Stickers are 96 dp
            // square. Images are 160 dp wide with the ratio clamped to 0.5–2, so a ratio of 3
            // gives an 80 dp height and 0.2 gives 320 dp.
            Text(messagesContentTypeLabel(message.contentType), color = textColor, fontSize = 12.sp)
        }
        "voice" -> Text(
            (if (isVoicePlaying) "▶ 播放中 ${(voicePlayProgress * 100).toInt()}%" else "[语音]") + " ${message.meta}",
            color = textColor,
            fontSize = 14.sp
        )
        else -> Column {
            // Card layout for the remaining types: the type label, then title, subtitle and meta,
            // each only when non-blank.
            Text(messagesContentTypeLabel(message.contentType), color = textColor, fontSize = 11.sp)
            if (message.title.isNotBlank()) Text(message.title, color = textColor, fontSize = 14.sp, maxLines = 2)
            if (message.subtitle.isNotBlank()) Text(message.subtitle, color = textColor.copy(alpha = 0.8f), fontSize = 12.sp, maxLines = 2)
            if (message.meta.isNotBlank()) Text(message.meta, color = textColor.copy(alpha = 0.7f), fontSize = 11.sp)
        }
    }
}

/**
 * The full-screen view of an image (or the video file ready to play): the picture when it can be
 * decoded from its local copy, with 关闭.
 */
@Composable
internal fun MessagesMediaPreview(label: String, url: String, onClose: () -> Unit) {
    // Decoded off the main thread, and again whenever url changes. The value is null until then,
    // and stays null when decoding fails or throws.
    val bitmap by produceState<android.graphics.Bitmap?>(null, url) {
        value = withContext(Dispatchers.IO) {
            runCatching {
                // A file: URI is reduced to its path. Anything else is passed on unchanged as a
                // path.
                val path = android.net.Uri.parse(url).takeIf { it.scheme == "file" }?.path ?: url
                BitmapFactory.decodeFile(path)
            }.getOrNull()
        }
    }
    // A tap anywhere closes the preview, as does 关闭.
    Box(Modifier.fillMaxSize().background(Color.Black).clickable(onClick = onClose)) {
        // Without a bitmap, the label is shown centred instead.
        bitmap?.let {
            Image(it.asImageBitmap(), contentDescription = label, modifier = Modifier.fillMaxSize())
        } ?: Text(label, color = Color.White, modifier = Modifier.align(Alignment.Center))
        TextButton(onClick = onClose, modifier = Modifier.align(Alignment.TopEnd), content = `ComposableSingletons$MessagesChatMainScreenKt`.closeLabel)
    }
}

/** A merge-forward's detail: its title and the original messages in order, with 关闭. */
@Composable
internal fun MessagesMergeDetailOverlay(detail: ImMergeDetailState, onClose: () -> Unit) {
    val colors = LocalAppColors.current
    Column(Modifier.fillMaxSize().background(colors.background)) {
        Row(Modifier.fillMaxWidth().background(colors.surface), verticalAlignment = Alignment.CenterVertically) {
            // A blank title falls back to 聊天记录.
            Text(detail.title.ifBlank { "聊天记录" }, color = colors.textPrimary, fontSize = 17.sp, modifier = Modifier.weight(1f).padding(16.dp))
            TextButton(onClick = onClose, content = `ComposableSingletons$MessagesChatMainScreenKt`.closeLabel)
        }
        // Sorted by sortOrder, so rows follow the original order whatever order the list arrives
        // in.
        val items = detail.items.sortedBy { it.sortOrder }
        LazyColumn(Modifier.fillMaxSize()) {
            items(items.size) { index -> MergeDetailItemContent(items, this, index) }
        }
    }
}

/** One original message of a merge-forward: sender, time and its content as a preview. */
@Composable
internal fun MessagesMergeDetailRow(item: com.example.hutaoappv1.im.repository.ImMergeDetailItem) {
    val colors = LocalAppColors.current
    Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp)) {
        // Two spaces separate the sender from the time.
        Text("${item.senderName}  ${item.originalTimeText}", color = colors.textHint, fontSize = 11.sp)
        // The content is shown as preview text chosen by its msgType.
        Text(formatMessagesMergeDetailPreview(item.msgType, item.content), color = colors.textPrimary, fontSize = 14.sp)
    }
}
