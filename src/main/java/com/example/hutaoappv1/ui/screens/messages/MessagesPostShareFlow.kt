/*
 * Lets the user share a post draft into an existing IM conversation using two bottom sheets. A
 * chooser sheet lists targets from the repository's session and friend flows, split into recent,
 * friend and group tabs and filtered by a search keyword. Picking a row stores it in
 * `selectedTarget`, which swaps the chooser for a confirmation sheet showing the target and a
 * preview card of the draft. Send launches `MessagesPostShareSender` with the repository, draft,
 * callbacks and the shared sending flag. The two sheets are never composed together, because the
 * chooser only exists while nothing is selected.
 */
package com.example.hutaoappv1.ui.screens.messages

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.*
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
import com.example.hutaoappv1.im.rememberImRepository
import com.example.hutaoappv1.im.data.local.ImFriendEntity
import com.example.hutaoappv1.im.data.local.ImSessionEntity
import com.example.hutaoappv1.ui.theme.LocalAppColors
import com.example.hutaoappv1.ui.theme.textHint
import com.example.hutaoappv1.ui.theme.textPrimary
import com.example.hutaoappv1.ui.theme.textSecondary
import kotlinx.coroutines.launch

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MessagesPostShareFlow(
    visible: Boolean,
    draft: MessagesPostShareDraft?,
    onDismiss: () -> Unit,
    onSend: (String) -> Unit = {}
) {
    // Returning before any `remember` call means none of the state below is composed while hidden,
    // so it is forgotten and a reopened flow starts from its initial values.
    if (!visible || draft == null) return

    val colors = LocalAppColors.current
    val context = LocalContext.current
    // Each list below is built from this repository's flows, and the chosen sheet's Send hands the
    // same instance to the sender.
    val imRepository = rememberImRepository()
    val scope = rememberCoroutineScope()
    // Both lists start empty until the flows emit, so the first frame can show the empty-state
    // text.
    val sessions by imRepository.observeSessions().collectAsState(initial = emptyList())
    val friends by imRepository.observeFriends().collectAsState(initial = emptyList())
    // Keying these on `draft` resets selection, tab, keyword and sending flag whenever a different
    // draft instance arrives.
    var selectedTarget by remember(draft) { mutableStateOf<MessagesPostShareTargetUi?>(null) }
    var selectedTab by remember(draft) { mutableStateOf(PostShareTargetTab.RECENT) }
    var searchKeyword by remember(draft) { mutableStateOf("") }
    // The `MutableState` object is kept as well as the delegated `isSending`, so the sender can be
    // handed the state itself and any change it makes shows up in the buttons here.
    val isSendingState = remember(draft) { mutableStateOf(false) }
    var isSending by isSendingState

    // Keyed on both inputs, so it reruns whenever the flow is shown or a new draft arrives, and
    // while visible it asks the repository to refresh the friend list.
    LaunchedEffect(visible, draft) {
        if (visible) {
            imRepository.refreshFriends()
        } else {
            selectedTarget = null
            selectedTab = PostShareTargetTab.RECENT
            searchKeyword = ""
            isSending = false
        }
    }

    // Sessions with the id `friend_apply_virtual` are dropped from every tab, and the rest are
    // ordered with the largest `sortKey` first.
    val visibleSessions = remember(sessions) {
        sessions
            .filterNot { it.sessionId == "friend_apply_virtual" }
            .sortedByDescending { it.sortKey }
    }
    // Direct (type 1) sessions keyed by the other party's uid
    val sessionByOtherUid = remember(visibleSessions) {
        // `associateBy` keeps the last session for a repeated uid, so one friend maps to at most
        // one direct session.
        visibleSessions
            .filter { it.sessionType == 1 && !it.otherUid.isNullOrBlank() }
            .associateBy { it.otherUid.orEmpty() }
    }
    // The recent tab lists every visible session, whatever its type, in the same sorted order.
    val recentItems = remember(visibleSessions) {
        visibleSessions.map { session ->
            session.toPostShareTarget(PostShareTargetTab.RECENT)
        }
    }
    // Also keyed on the session map, so a friend row turns from disabled to enabled as soon as a
    // direct session for that uid appears.
    val friendItems = remember(friends, sessionByOtherUid) {
        friends.map { friend ->
            friend.toPostShareTarget(sessionByOtherUid[friend.uid])
        }
    }
    // Only session types 2 and 3 count as groups; these same sessions also appear under the recent
    // tab with a different key prefix.
    val groupItems = remember(visibleSessions) {
        visibleSessions
            .filter { it.sessionType == 2 || it.sessionType == 3 }
            .map { session -> session.toPostShareTarget(PostShareTargetTab.GROUP) }
    }
    // Recomputed whenever the tab, any source list or the keyword changes, so typing filters the
    // current tab live.
    val filteredTabItems = remember(selectedTab, recentItems, friendItems, groupItems, searchKeyword) {
        val currentTabItems = when (selectedTab) {
            PostShareTargetTab.RECENT -> recentItems
            PostShareTargetTab.FRIEND -> friendItems
            PostShareTargetTab.GROUP -> groupItems
        }
        // Trimming means a keyword of only spaces shows the whole tab; e.g. " ab " becomes "ab"
        // and matches a title "Abc" or a preview "tab", since the match ignores case and checks
        // substrings.
        val keyword = searchKeyword.trim()
        if (keyword.isBlank()) {
            currentTabItems
        } else {
            currentTabItems.filter {
                it.title.contains(keyword, ignoreCase = true) ||
                    it.preview.contains(keyword, ignoreCase = true)
            }
        }
    }

    // Selecting a row sets `selectedTarget`, which removes this sheet and composes the
    // confirmation sheet below in its place.
    if (selectedTarget == null) {
        ModalBottomSheet(
            onDismissRequest = onDismiss,
            sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
            containerColor = colors.surface
        ) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .imePadding()
                    .padding(horizontal = 20.dp, vertical = 6.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // The keyword is kept when switching tabs, so the same filter applies to each tab.
                PostShareSearchField(
                    value = searchKeyword,
                    onValueChange = { searchKeyword = it }
                )
                Spacer(modifier = Modifier.height(12.dp))
                Row(
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    PostShareTabButton(
                        tab = PostShareTargetTab.RECENT,
                        selected = selectedTab == PostShareTargetTab.RECENT,
                        onClick = { selectedTab = PostShareTargetTab.RECENT }
                    )
                    PostShareTabButton(
                        tab = PostShareTargetTab.FRIEND,
                        selected = selectedTab == PostShareTargetTab.FRIEND,
                        onClick = { selectedTab = PostShareTargetTab.FRIEND }
                    )
                    PostShareTabButton(
                        tab = PostShareTargetTab.GROUP,
                        selected = selectedTab == PostShareTargetTab.GROUP,
                        onClick = { selectedTab = PostShareTargetTab.GROUP }
                    )
                }
                Spacer(modifier = Modifier.height(12.dp))
                // The message depends on whether a keyword was typed: without one the tab itself
                // is empty, with one nothing matched.
                if (filteredTabItems.isEmpty()) {
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(260.dp),
                        contentAlignment = Alignment.Center
                    ) {
                        Text(
                            text = if (searchKeyword.isBlank()) "暂无可用对象" else "没有匹配的对象",
                            color = colors.textHint,
                            fontSize = 14.sp
                        )
                    }
                } else {
                    // The list has a fixed height so long lists scroll inside the sheet; rows are
                    // keyed by `key`, which carries the tab prefix so recent and group rows for
                    // one session stay distinct.
                    LazyColumn(modifier = Modifier.height(360.dp)) {
                        items(
                            filteredTabItems,
                            key = { item -> item.key }
                        ) { item ->
                            PostShareTargetRow(
                                item = item,
                                onClick = { selectedTarget = item }
                            )
                        }
                    }
                }
                // The picker's cancel button closes the whole flow.
                TextButton(onClick = onDismiss, modifier = Modifier.align(Alignment.End)) {
                    Text("\u53d6\u6d88")
                }
                Spacer(modifier = Modifier.height(8.dp))
            }
        }
    }
    // Dismissing this sheet only goes back to the chooser; onDismiss runs only through
    // the sender's onDismiss.
    selectedTarget?.let { selected ->
        ModalBottomSheet(
            onDismissRequest = { selectedTarget = null },
            sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
            containerColor = colors.surface
        ) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 20.dp, vertical = 12.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp)
            ) {
                // The heading and the row below both show the chosen target, taken from the item
                // captured at selection time.
                Text(
                    text = "发送到 ${selected.title}",
                    style = MaterialTheme.typography.titleMedium,
                    color = colors.textPrimary,
                    fontWeight = FontWeight.Bold
                )

                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    MessagesAvatarCircle(
                        label = selected.avatarLabel,
                        background = selected.avatarColor,
                        textColor = selected.avatarTextColor,
                        url = selected.avatarUrl,
                        size = 42.dp
                    )
                    Spacer(modifier = Modifier.size(10.dp))
                    Column(
                        modifier = Modifier.weight(1f),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start
                    ) {
                        Text(
                            text = selected.title,
                            color = textPrimary,
                            fontSize = 15.sp,
                            fontWeight = FontWeight.SemiBold,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis
                        )
                        // Friend and session items always have a non-blank preview from their
                        // fallbacks, so this check only hides the line for a blank preview.
                        if (selected.preview.isNotBlank()) {
                            Spacer(modifier = Modifier.height(2.dp))
                            Text(
                                text = selected.preview,
                                color = textHint,
                                fontSize = 12.sp,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis
                            )
                        }
                    }
                }

                // Shows the same draft that will be passed to the sender.
                PostSharePreviewCard(draft = draft)

                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // Back only clears the selection, returning to the chooser with tab and
                    // keyword kept; it is disabled while sending so the target cannot change
                    // mid-send.
                    Button(
                        onClick = { selectedTarget = null },
                        modifier = Modifier.weight(1f),
                        enabled = !isSending,
                        shape = RoundedCornerShape(16.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = Color(0xFFF2F3F5),
                            contentColor = textPrimary
                        )
                    ) {
                        Text("返回")
                    }
                    // The send runs in the composition's coroutine scope, which is cancelled if
                    // this composable leaves composition; the button stays disabled while
                    // `isSending` is true, which blocks repeat taps.
                    Button(
                        onClick = {
                            scope.launch {
                                MessagesPostShareSender(
                                    repository = imRepository,
                                    target = selected,
                                    draft = draft,
                                    context = context,
                                    onShared = onSend,
                                    onDismiss = onDismiss,
                                    sending = isSendingState
                                ).send()
                            }
                        },
                        modifier = Modifier.weight(1f),
                        enabled = !isSending,
                        shape = RoundedCornerShape(16.dp)
                    ) {
                        Text(if (isSending) "发送中..." else "发送")
                    }
                }

                Spacer(modifier = Modifier.height(8.dp))
            }
        }
    }
}

/**
 * A rounded search box with a leading icon, where the placeholder is drawn in the same Box
 * underneath the text field.
 */
@Composable
private fun PostShareSearchField(
    value: String,
    onValueChange: (String) -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(Color(0xFFF5F6F8))
            .padding(horizontal = 14.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(
            imageVector = Icons.Filled.Search,
            contentDescription = "搜索",
            modifier = Modifier.size(18.dp),
            tint = textHint
        )
        Spacer(modifier = Modifier.size(8.dp))
        Box(
            modifier = Modifier.weight(1f),
            contentAlignment = Alignment.TopStart
        ) {
            // The placeholder shows whenever `value` is blank, which includes a value of only
            // spaces, not just an empty one.
            if (value.isBlank()) {
                Text(
                    text = "搜索对象名称",
                    color = textHint,
                    fontSize = 14.sp
                )
            }
            BasicTextField(
                value = value,
                onValueChange = onValueChange,
                modifier = Modifier.fillMaxWidth(),
                singleLine = true,
                textStyle = MaterialTheme.typography.bodyMedium.copy(color = textPrimary)
            )
        }
    }
}

/**
 * A pill-shaped tab toggle: dark background and white content when selected, light grey and
 * secondary text otherwise.
 */
@Composable
private fun PostShareTabButton(
    tab: PostShareTargetTab,
    selected: Boolean,
    onClick: () -> Unit
) {
    val background = if (selected) Color(0xFF111111) else Color(0xFFF3F4F6)
    val textColor = if (selected) Color.White else textSecondary
    // Passing `indication = null` with this source removes the ripple, so the only feedback on tap
    // is the colour switch after `selectedTab` changes.
    val interactionSource = remember { MutableInteractionSource() }
    Row(
        modifier = Modifier
            .clip(RoundedCornerShape(18.dp))
            .background(background)
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                onClick = onClick
            )
            .padding(horizontal = 14.dp, vertical = 9.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        Icon(
            imageVector = tab.icon,
            contentDescription = tab.label,
            modifier = Modifier.size(16.dp),
            tint = textColor
        )
        Text(
            text = tab.label,
            color = textColor,
            fontSize = 13.sp,
            fontWeight = FontWeight.Medium
        )
    }
}

/**
 * One selectable target row with avatar, title, preview and a tab badge; it is internal, so code
 * elsewhere in the module can reuse it.
 */
@Composable
internal fun PostShareTargetRow(
    item: MessagesPostShareTargetUi,
    onClick: () -> Unit
) {
    // Disabled items are drawn at 0.55 alpha on the avatar colours with a hint-coloured title, and
    // `clickable(enabled = false)` means `onClick` never fires for them.
    val alpha = if (item.enabled) 1f else 0.55f
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(18.dp))
            .clickable(enabled = item.enabled, onClick = onClick)
            .padding(vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        MessagesAvatarCircle(
            label = item.avatarLabel,
            background = item.avatarColor.copy(alpha = alpha),
            textColor = item.avatarTextColor.copy(alpha = alpha),
            url = item.avatarUrl,
            size = 44.dp
        )
        Spacer(modifier = Modifier.size(12.dp))
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = item.title,
                color = if (item.enabled) textPrimary else textHint,
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            Spacer(modifier = Modifier.height(3.dp))
            Text(
                text = item.preview,
                color = textHint,
                fontSize = 12.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }
        // The badge's colours and text come from the item's own tab, so a friend row found by
        // search still reads as a friend.
        Box(
            modifier = Modifier
                .clip(RoundedCornerShape(999.dp))
                .background(item.tab.badgeBackground())
                .padding(horizontal = 10.dp, vertical = 5.dp),
            contentAlignment = Alignment.TopStart
        ) {
            Text(
                text = item.tab.badgeLabel(),
                color = item.tab.badgeTextColor(),
                fontSize = 11.sp
            )
        }
    }
}

/**
 * Renders the draft as a card: cover image or a text placeholder on the left, and title, body and
 * author on the right.
 */
@Composable
private fun PostSharePreviewCard(draft: MessagesPostShareDraft) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(18.dp))
            .background(Color(0xFFF7F8FA))
            .padding(14.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        Box(
            modifier = Modifier
                .size(72.dp)
                .clip(RoundedCornerShape(12.dp))
                .background(Color(0xFFEDEFF3)),
            contentAlignment = Alignment.Center
        ) {
            // An empty cover URL shows the fixed placeholder text instead of asking `AsyncImage`
            // to load it.
            if (draft.coverUrl.isNotBlank()) {
                AsyncImage(
                    model = draft.coverUrl,
                    contentDescription = draft.title,
                    modifier = Modifier
                        .fillMaxSize()
                        .clip(RoundedCornerShape(12.dp))
                )
            } else {
                Text(
                    text = "帖子",
                    color = textSecondary,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Bold
                )
            }
        }
        Spacer(modifier = Modifier.size(12.dp))
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(6.dp),
            horizontalAlignment = Alignment.Start
        ) {
            // A blank draft title falls back to a generic label, while a blank body or author is
            // simply left out below.
            Text(
                text = draft.title.ifBlank { "帖子分享" },
                color = textPrimary,
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis
            )
            if (draft.contentText.isNotBlank()) {
                Text(
                    text = draft.contentText,
                    color = textSecondary,
                    fontSize = 12.sp,
                    maxLines = 3,
                    overflow = TextOverflow.Ellipsis
                )
            }
            if (draft.authorNickname.isNotBlank()) {
                Text(
                    text = draft.authorNickname,
                    color = textHint,
                    fontSize = 12.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }
        }
    }
}

/**
 * Maps a session to a row for the recent or group tab; every such row is enabled because a session
 * to send into exists.
 */
private fun com.example.hutaoappv1.im.data.local.ImSessionEntity.toPostShareTarget(
    tab: PostShareTargetTab
): MessagesPostShareTargetUi {
    // The avatar colour pair comes from `messagesAvatarColors` using the session id, with `first`
    // as background and `second` as text colour.
    val color = messagesAvatarColors(sessionId)
    val title = displayName.ifBlank { "会话" }
    // The key is the lowercase tab name joined to the session id, e.g. GROUP with session "abc"
    // gives "group_abc".
    return MessagesPostShareTargetUi(
        key = "${tab.name.lowercase()}_${sessionId}",
        sessionId = sessionId,
        title = title,
        preview = lastMsgContent.ifBlank { "点击发送帖子分享" },
        avatarLabel = title.firstOrNull()?.toString() ?: "聊",
        avatarUrl = displayAvatar,
        avatarColor = color.first,
        avatarTextColor = color.second,
        enabled = true,
        tab = tab
    )
}

/**
 * Maps a friend to a row, taking the friend's direct session if one exists; without one the row is
 * disabled and its `sessionId` is empty.
 */
private fun com.example.hutaoappv1.im.data.local.ImFriendEntity.toPostShareTarget(
    directSession: com.example.hutaoappv1.im.data.local.ImSessionEntity?
): MessagesPostShareTargetUi {
    // The title falls back from remark name to nickname to uid, so an empty remark and nickname
    // leave the uid as the title.
    val title = remarkName.ifBlank { nickname }.ifBlank { uid }
    // Friend rows use fixed avatar colours rather than ones derived from an id, and their key is
    // "friend_" plus the uid.
    return MessagesPostShareTargetUi(
        key = "friend_$uid",
        sessionId = directSession?.sessionId.orEmpty(),
        title = title,
        preview = directSession?.lastMsgContent?.ifBlank { "点击发送帖子分享" }
            ?: "该好友暂无会话，暂不可发送",
        avatarLabel = title.firstOrNull()?.toString() ?: "友",
        avatarUrl = avatar,
        avatarColor = Color(0xFFEAF3FF),
        avatarTextColor = Color(0xFF2F80ED),
        enabled = directSession != null,
        tab = PostShareTargetTab.FRIEND
    )
}

/**
 * Each badge helper is a `when` over every tab value, so adding a tab means adding a case to all
 * three.
 */
private fun PostShareTargetTab.badgeBackground(): Color = when (this) {
    PostShareTargetTab.RECENT -> Color(0xFFEAF3FF)
    PostShareTargetTab.FRIEND -> Color(0xFFEAF8EF)
    PostShareTargetTab.GROUP -> Color(0xFFF5ECFF)
}

private fun PostShareTargetTab.badgeTextColor(): Color = when (this) {
    PostShareTargetTab.RECENT -> Color(0xFF2F80ED)
    PostShareTargetTab.FRIEND -> Color(0xFF34A853)
    PostShareTargetTab.GROUP -> Color(0xFF7A56D6)
}

private fun PostShareTargetTab.badgeLabel(): String = when (this) {
    PostShareTargetTab.RECENT -> "最近"
    PostShareTargetTab.FRIEND -> "好友"
    PostShareTargetTab.GROUP -> "群聊"
}
