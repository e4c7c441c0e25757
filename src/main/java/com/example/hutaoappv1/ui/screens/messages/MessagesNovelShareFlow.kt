/*
 * Shows a two-step bottom-sheet flow that sends a novel-share draft into an existing chat session.
 * The first sheet is a picker: it turns the repository's session and friend streams into target
 * rows for three tabs and filters them by a search keyword. Picking a row sets selectedTarget,
 * which swaps the picker for a confirm sheet with the target, a preview card of the draft, and
 * back and send buttons. selectedTarget, the tab, the keyword and the sending flag live only in
 * this composable and reset whenever a new draft arrives. Sending calls the repository, then
 * reports the session id to the caller, closes the flow and shows a toast.
 */
package com.example.hutaoappv1.ui.screens.messages

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.example.hutaoappv1.im.data.local.ImFriendEntity
import com.example.hutaoappv1.im.data.local.ImSessionEntity
import com.example.hutaoappv1.im.rememberImRepository
import com.example.hutaoappv1.ui.theme.LocalAppColors
import com.example.hutaoappv1.ui.theme.textHint
import com.example.hutaoappv1.ui.theme.textPrimary
import com.example.hutaoappv1.ui.theme.textSecondary
import kotlinx.coroutines.launch

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MessagesNovelShareFlow(
    visible: Boolean,
    draft: MessagesNovelShareDraft?,
    onDismiss: () -> Unit,
    onSend: (String) -> Unit = {},
) {
    // The return comes before any state is remembered, so while hidden or without a draft the
    // state below leaves composition and starts fresh the next time the flow is shown.
    if (!visible || draft == null) return

    val colors = LocalAppColors.current
    val context = LocalContext.current
    // The same repository instance supplies the session and friend streams, the friend refresh and
    // the send call below.
    val repository = rememberImRepository()
    val scope = rememberCoroutineScope()

    // Both lists start empty until their streams emit, so the picker can briefly show the
    // empty-state text before data arrives.
    val sessions by repository.observeSessions().collectAsState(initial = emptyList())
    val friends by repository.observeFriends().collectAsState(initial = emptyList())

    // Each of these four states is keyed on the draft, so passing a different draft instance
    // clears the selection, tab, keyword and sending flag.
    var selectedTarget by remember(draft) { mutableStateOf<MessagesNovelShareTargetUi?>(null) }
    var selectedTab by remember(draft) { mutableStateOf(NovelShareTargetTab.RECENT) }
    var searchKeyword by remember(draft) { mutableStateOf("") }
    var sending by remember(draft) { mutableStateOf(false) }

    // Restarts whenever visible or draft changes; while shown it asks the repository to refresh
    // friends so the friend stream can emit newer data.
    LaunchedEffect(visible, draft) {
        if (visible) {
            repository.refreshFriends()
        } else {
            selectedTarget = null
            selectedTab = NovelShareTargetTab.RECENT
            searchKeyword = ""
            sending = false
        }
    }

    // Drops the virtual session with the id "friend_apply_virtual" and puts higher sortKey values
    // first; the lists below all derive from this order.
    val recentSessions = remember(sessions) {
        sessions
            .filter { session -> session.sessionId != "friend_apply_virtual" }
            .sortedByDescending { it.sortKey }
    }

    // Maps a friend uid to its one-to-one session (type 1 with a non-blank otherUid); associateBy
    // keeps the last match, so for uid "u1" with sessions of sortKey 9 and 5 the map keeps the
    // sortKey 5 session.
    val directSessionByUid = remember(recentSessions) {
        recentSessions
            .filter { it.sessionType == 1 && !it.otherUid.isNullOrBlank() }
            .associateBy { it.otherUid.orEmpty() }
    }

    // Every recent session becomes a target, groups included, so a group appears in both the
    // RECENT and GROUP tabs with different keys.
    val recentTargets = remember(recentSessions) {
        recentSessions.map { it.toNovelShareTarget(NovelShareTargetTab.RECENT) }
    }

    // A friend with no entry in directSessionByUid still gets a row, but it is built disabled and
    // cannot be picked.
    val friendTargets = remember(friends, directSessionByUid) {
        friends.map { friend ->
            friend.toNovelShareTarget(directSessionByUid[friend.uid])
        }
    }

    // Session types 2 and 3 are the ones listed under the GROUP tab.
    val groupTargets = remember(recentSessions) {
        recentSessions
            .filter { it.sessionType == 2 || it.sessionType == 3 }
            .map { it.toNovelShareTarget(NovelShareTargetTab.GROUP) }
    }

    // Recomputed when the tab, any source list or the keyword changes, so switching tabs keeps the
    // current search applied.
    val visibleTargets = remember(
        selectedTab,
        recentTargets,
        friendTargets,
        groupTargets,
        searchKeyword,
    ) {
        val source = when (selectedTab) {
            NovelShareTargetTab.RECENT -> recentTargets
            NovelShareTargetTab.FRIEND -> friendTargets
            NovelShareTargetTab.GROUP -> groupTargets
        }
        // The keyword is trimmed and matched case-insensitively against title or preview; " li "
        // becomes "li" and matches a title "Alice".
        val keyword = searchKeyword.trim()
        if (keyword.isBlank()) {
            source
        } else {
            source.filter { item ->
                item.title.contains(keyword, ignoreCase = true) ||
                    item.preview.contains(keyword, ignoreCase = true)
            }
        }
    }

    // Only one sheet exists at a time: the picker while nothing is selected, the confirm sheet
    // otherwise; the return after the picker keeps the confirm sheet from composing too.
    if (selectedTarget == null) {
        // Dismissing the picker ends the whole flow through onDismiss, unlike the confirm sheet,
        // which only steps back.
        ModalBottomSheet(
            onDismissRequest = onDismiss,
            sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
            containerColor = colors.surface,
        ) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .imePadding()
                    .padding(horizontal = 20.dp, vertical = 6.dp),
                verticalArrangement = Arrangement.Top,
            ) {
                NovelShareSearchField(
                    value = searchKeyword,
                    onValueChange = { searchKeyword = it },
                )

                Spacer(Modifier.height(12.dp))

                Row(
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    NovelShareTabButton(
                        tab = NovelShareTargetTab.RECENT,
                        selected = selectedTab == NovelShareTargetTab.RECENT,
                        onClick = { selectedTab = NovelShareTargetTab.RECENT },
                    )
                    NovelShareTabButton(
                        tab = NovelShareTargetTab.FRIEND,
                        selected = selectedTab == NovelShareTargetTab.FRIEND,
                        onClick = { selectedTab = NovelShareTargetTab.FRIEND },
                    )
                    NovelShareTabButton(
                        tab = NovelShareTargetTab.GROUP,
                        selected = selectedTab == NovelShareTargetTab.GROUP,
                        onClick = { selectedTab = NovelShareTargetTab.GROUP },
                    )
                }

                Spacer(Modifier.height(12.dp))

                // The empty-state text depends on whether a keyword is present; a whitespace-only
                // keyword counts as blank here, which matches the trimmed filter.
                if (visibleTargets.isEmpty()) {
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(260.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        Text(
                            text = if (searchKeyword.isBlank()) "暂无可用对象" else "没有匹配的对象",
                            color = colors.textHint,
                            fontSize = 14.sp,
                        )
                    }
                } else {
                    // A fixed height gives the lazy list bounded space inside the sheet's column.
                    LazyColumn(
                        modifier = Modifier.height(360.dp),
                    ) {
                        // Keys must be unique within the list; they combine the tab with the
                        // session id, or "friend_" with the friend uid.
                        items(visibleTargets, key = { it.key }) { item ->
                            NovelShareTargetRow(
                                ui = item,
                                onClick = { selectedTarget = item },
                            )
                        }
                    }
                }

                // The picker's cancel button closes the whole flow.
                TextButton(onClick = onDismiss, modifier = Modifier.align(Alignment.End)) {
                    Text("\u53d6\u6d88")
                }
                Spacer(Modifier.height(8.dp))
            }
        }
        return
    }

    // A local val captures the non-null target once, so the lambdas below all use the same target.
    val target = selectedTarget ?: return

    // Dismissing the confirm sheet clears only the selection, which brings back the picker with
    // the tab and keyword unchanged.
    ModalBottomSheet(
        onDismissRequest = { selectedTarget = null },
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = colors.surface,
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            Text(
                text = "发送到 ${target.title}",
                color = colors.textPrimary,
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.Bold,
            )

            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                MessagesAvatarCircle(
                    label = target.avatarLabel,
                    background = target.avatarColor,
                    textColor = target.avatarTextColor,
                    url = target.avatarUrl,
                    size = 42.dp,
                )
                Spacer(Modifier.size(10.dp))
                Column(
                    modifier = Modifier.weight(1f),
                ) {
                    Text(
                        text = target.title,
                        color = textPrimary,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.SemiBold,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    if (target.preview.isNotBlank()) {
                        Spacer(Modifier.height(2.dp))
                        Text(
                            text = target.preview,
                            color = textHint,
                            fontSize = 12.sp,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                }
            }

            NovelSharePreviewCard(draft = draft)

            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Disabled while sending, so the target cannot be cleared during a send.
                Button(
                    onClick = { selectedTarget = null },
                    modifier = Modifier.weight(1f),
                    enabled = !sending,
                    shape = RoundedCornerShape(16.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = Color(0xFFF2F3F5),
                        contentColor = textPrimary,
                    ),
                ) {
                    Text("返回")
                }
                // Every selectable row carries a real session id: session rows always do, and
                // friend rows are enabled only when a direct session exists.
                Button(
                    onClick = {
                        scope.launch {
                            sending = true
                            runCatching {
                                repository.sendNovelShare(
                                    sessionId = target.sessionId,
                                    draft = draft,
                                )
                            }.onSuccess {
                                sending = false
                                onSend(target.sessionId)
                                onDismiss()
                                Toast.makeText(
                                    context,
                                    "已发送",
                                    Toast.LENGTH_SHORT,
                                ).show()
                            }.onFailure { error ->
                                sending = false
                                // Shows the exception's own message and falls back to a fixed text
                                // only when that message is null.
                                Toast.makeText(
                                    context,
                                    error.message ?: "发送失败，请稍后重试",
                                    Toast.LENGTH_SHORT,
                                ).show()
                            }
                        }
                    },
                    modifier = Modifier.weight(1f),
                    enabled = !sending,
                    shape = RoundedCornerShape(16.dp),
                ) {
                    // The label changes while the send is running, alongside both buttons being
                    // disabled.
                    Text(if (sending) "发送中..." else "发送")
                }
            }
            Spacer(Modifier.height(8.dp))
        }
    }
}

@Composable
private fun NovelShareSearchField(
    value: String,
    onValueChange: (String) -> Unit,
) {
    // The hint color is read once and shared by the icon and the placeholder.
    val hintColor = textHint
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(Color(0xFFF5F6F8))
            .padding(horizontal = 14.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            imageVector = Icons.Default.Search,
            contentDescription = "搜索",
            modifier = Modifier.size(18.dp),
            tint = hintColor,
        )
        Spacer(Modifier.size(8.dp))
        Box(modifier = Modifier.weight(1f)) {
            // The placeholder sits under the text field in the same Box and shows only while the
            // value is blank, whitespace-only input included.
            if (value.isBlank()) {
                Text(
                    text = "搜索对象名称",
                    color = hintColor,
                    fontSize = 14.sp,
                )
            }
            BasicTextField(
                value = value,
                onValueChange = onValueChange,
                modifier = Modifier.fillMaxWidth(),
                textStyle = MaterialTheme.typography.bodyMedium.copy(
                    color = textPrimary,
                ),
                singleLine = true,
            )
        }
    }
}

@Composable
private fun NovelShareTabButton(
    tab: NovelShareTargetTab,
    selected: Boolean,
    onClick: () -> Unit,
) {
    // A selected tab is dark with white content; an unselected one is light with secondary text.
    val bg = if (selected) Color(0xFF111111) else Color(0xFFF3F4F6)
    val fg = if (selected) Color.White else textSecondary
    // With indication set to null, a tap on a tab shows no ripple; only the color change marks the
    // selection.
    val interactionSource = remember { MutableInteractionSource() }
    Row(
        modifier = Modifier
            .clip(RoundedCornerShape(18.dp))
            .background(bg)
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                onClick = onClick,
            )
            .padding(horizontal = 14.dp, vertical = 9.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            imageVector = tab.icon,
            contentDescription = tab.label,
            modifier = Modifier.size(16.dp),
            tint = fg,
        )
        Text(
            text = tab.label,
            color = fg,
            fontSize = 13.sp,
            fontWeight = FontWeight.Medium,
        )
    }
}

@Composable
internal fun NovelShareTargetRow(
    ui: MessagesNovelShareTargetUi,
    onClick: () -> Unit,
) {
    // Disabled targets are drawn faded
    val alpha = if (ui.enabled) 1f else 0.55f
    // The clickable uses ui.enabled, so taps on disabled rows never reach onClick; the 0.55 alpha
    // applies to the avatar colors only, while the title switches to the hint color.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(18.dp))
            .clickable(enabled = ui.enabled, onClick = onClick)
            .padding(vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        MessagesAvatarCircle(
            label = ui.avatarLabel,
            background = ui.avatarColor.copy(alpha = alpha),
            textColor = ui.avatarTextColor.copy(alpha = alpha),
            url = ui.avatarUrl,
            size = 44.dp,
        )
        Spacer(Modifier.size(12.dp))
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = ui.title,
                color = if (ui.enabled) textPrimary else textHint,
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Spacer(Modifier.height(3.dp))
            Text(
                text = ui.preview,
                color = textHint,
                fontSize = 12.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        // The pill badge names the tab that built the target; a 999dp corner radius rounds any
        // badge size fully.
        Box(
            modifier = Modifier
                .clip(RoundedCornerShape(999.dp))
                .background(ui.tab.badgeBackground)
                .padding(horizontal = 10.dp, vertical = 5.dp),
        ) {
            Text(
                text = ui.tab.badgeLabel,
                color = ui.tab.badgeTextColor,
                fontSize = 11.sp,
            )
        }
    }
}

@Composable
private fun NovelSharePreviewCard(
    draft: MessagesNovelShareDraft,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(18.dp))
            .background(Color(0xFFF7F8FA))
            .padding(14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = Modifier
                .size(width = 64.dp, height = 86.dp)
                .clip(RoundedCornerShape(12.dp))
                .background(Color(0xFFEDEFF3)),
            contentAlignment = Alignment.Center,
        ) {
            // The cover loads from the URL when one is present; otherwise a text placeholder fills
            // the fixed 64 by 86 dp frame.
            if (draft.coverUrl.isNotBlank()) {
                AsyncImage(
                    model = draft.coverUrl,
                    contentDescription = draft.bookName,
                    modifier = Modifier.matchParentSize(),
                )
            } else {
                Text(
                    text = "小说",
                    color = textSecondary,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Bold,
                )
            }
        }
        Spacer(Modifier.size(12.dp))
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // A blank book name falls back to a fixed share title.
            Text(
                text = draft.bookName.ifBlank { "小说分享" },
                color = textPrimary,
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            if (draft.author.isNotBlank()) {
                Text(
                    text = draft.author,
                    color = textSecondary,
                    fontSize = 13.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            Text(
                text = draft.articleTitle.ifBlank {
                    // With no article title, a positive articleId picks the reader-page hint; a
                    // null id counts as 0 and picks the book-detail hint.
                    if ((draft.articleId ?: 0) > 0) "点击进入阅读页" else "点击进入书籍详情页"
                },
                color = textHint,
                fontSize = 12.sp,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

private fun ImSessionEntity.toNovelShareTarget(
    tab: NovelShareTargetTab,
): MessagesNovelShareTargetUi {
    // The avatar colors come from the session id, the pair's first value as background and second
    // as text color, so a session keeps the same colors on every tab.
    val style = messagesAvatarColors(sessionId)
    val title = displayName.ifBlank { "会话" }
    return MessagesNovelShareTargetUi(
        key = "${tab.name.lowercase()}_$sessionId",
        sessionId = sessionId,
        title = title,
        preview = lastMsgContent.ifBlank { "点击发送小说分享" },
        avatarLabel = title.firstOrNull()?.toString() ?: "聊",
        avatarUrl = displayAvatar,
        avatarColor = style.first,
        avatarTextColor = style.second,
        enabled = true,
        tab = tab,
    )
}

private fun ImFriendEntity.toNovelShareTarget(
    directSession: ImSessionEntity?,
): MessagesNovelShareTargetUi {
    // The title takes the remark name, then the nickname, then the uid; remark "" and nickname
    // "Ann" give "Ann".
    val title = remarkName.ifBlank { nickname }.ifBlank { uid }
    return MessagesNovelShareTargetUi(
        key = "friend_$uid",
        sessionId = directSession?.sessionId.orEmpty(),
        title = title,
        preview = directSession?.let { session ->
            session.lastMsgContent.ifBlank { "点击发送小说分享" }
        } ?: "该好友暂无会话，暂不可发送",
        avatarLabel = title.firstOrNull()?.toString() ?: "友",
        avatarUrl = avatar,
        avatarColor = Color(0xFFEAF3FF),
        avatarTextColor = Color(0xFF2F80ED),
        // Friends can only receive shares through an existing direct session
        enabled = directSession != null,
        tab = NovelShareTargetTab.FRIEND,
    )
}

/**
 * Each of the three badge properties uses an exhaustive when over the tab enum, so adding a tab
 * will not compile until all three handle it.
 */
private val NovelShareTargetTab.badgeBackground: Color
    get() = when (this) {
        NovelShareTargetTab.RECENT -> Color(0xFFEAF3FF)
        NovelShareTargetTab.FRIEND -> Color(0xFFEAF8EF)
        NovelShareTargetTab.GROUP -> Color(0xFFF5ECFF)
    }

private val NovelShareTargetTab.badgeTextColor: Color
    get() = when (this) {
        NovelShareTargetTab.RECENT -> Color(0xFF2F80ED)
        NovelShareTargetTab.FRIEND -> Color(0xFF34A853)
        NovelShareTargetTab.GROUP -> Color(0xFF7A56D6)
    }

private val NovelShareTargetTab.badgeLabel: String
    get() = when (this) {
        NovelShareTargetTab.RECENT -> "最近"
        NovelShareTargetTab.FRIEND -> "好友"
        NovelShareTargetTab.GROUP -> "群聊"
    }

internal fun setSelectedTarget(selectedTarget: MutableState<MessagesNovelShareTargetUi?>, target: MessagesNovelShareTargetUi?) {
    selectedTarget.value = target
}

internal fun setSending(sending: MutableState<Boolean>, value: Boolean) {
    sending.value = value
}
