/*
 * Shows a group's join requests with accept and reject, a joinable group's preview, the answer
 * screen for an invite ticket, and a friend picker for invites. Each screen keeps its state in
 * remembered MutableState holders. It hands those holders to helper functions, which run
 * repository calls and write results, error text and busy flags back into them, so the next
 * recomposition shows the outcome. The routes only bind their arguments to a screen and pop the
 * navigator on back. Errors always land in a single operation hint that the screen renders above
 * its content.
 */
package com.example.hutaoappv1.ui.screens.messages

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.hutaoappv1.AppNavigator
import com.example.hutaoappv1.AppRoute
import com.example.hutaoappv1.im.data.local.ImFriendEntity
import com.example.hutaoappv1.im.rememberImRepository
import com.example.hutaoappv1.im.repository.ImGroupApplyItem
import com.example.hutaoappv1.im.repository.ImGroupPreviewState
import com.example.hutaoappv1.im.repository.ImRepository
import com.example.hutaoappv1.ui.theme.LocalAppColors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/*
 * Joining groups: the group's join requests (for its owner and admins), a group's preview to join it
 * (from a QR code), a group-invite card's answer, and inviting friends into a group.
 */

/** The join requests of a group. */
data class GroupApplyListRoute(val groupId: String) : AppRoute {
    /**
     * Back pops this route only; the screen is given no other navigation callback.
     */
    @Composable
    override fun Content(nav: AppNavigator) = MessagesGroupApplyScreen(groupId = groupId, onBack = { nav.pop() })
}

/** The answer to a group-invite card. */
data class GroupInviteHandleRoute(val ticketHash: String) : AppRoute {
    /**
     * The ticket hash goes unchanged to both the accept and the reject call of the screen.
     */
    @Composable
    override fun Content(nav: AppNavigator) = MessagesGroupInviteHandleScreen(ticketHash = ticketHash, onBack = { nav.pop() })
}

/** Invite friends into a group. */
data class GroupInviteRoute(val groupId: String) : AppRoute {
    /**
     * The groupId both filters out friends who are already members and names the group the invites
     * go to.
     */
    @Composable
    override fun Content(nav: AppNavigator) = MessagesGroupInviteScreen(groupId = groupId, onBack = { nav.pop() })
}

/**
 * There is one hint slot per screen, so each message overwrites the one before and only the latest
 * result or failure is shown.
 */
internal fun updateOperationHint(operationHint: MutableState<String?>, message: String) {
    operationHint.value = message
}

/** Loads the first page of the requests (all of them, or only the pending ones) into [items]. */
internal fun refresh(
    coroutineScope: CoroutineScope,
    repository: ImRepository,
    groupId: String,
    loading: MutableState<Boolean>,
    showAll: MutableState<Boolean>,
    items: MutableState<List<ImGroupApplyItem>>,
    pendingCount: MutableState<Int>,
    operationHint: MutableState<String?>,
) {
    // The coroutine is launched on the caller's scope and not awaited, so this function returns at
    // once and the work runs afterwards.
    coroutineScope.launch {
        // Set before the fetch so that an empty list shows the spinner, not the empty-list text,
        // while the page loads.
        loading.value = true
        // Only page 1 is requested. The filter flag is read when the coroutine runs, so it is the
        // switch's value at that moment.
        repository.fetchGroupApplyList(groupId, page = 1, showAll = showAll.value)
            .onSuccess {
                // Replaces the whole list and the pending count shown in the title together; on
                // failure both keep their earlier values.
                items.value = it.items
                pendingCount.value = it.pendingCount
            }
            .onFailure { updateOperationHint(operationHint, it.message ?: "获取入群申请失败") }
        // Reached after either branch, because onSuccess and onFailure each run only for their own
        // outcome and then fall through to here.
        loading.value = false
    }
}

/**
 * Draws one request as an avatar, name and optional reason, then either action buttons or a status
 * text, with a divider under it.
 */
@Composable
internal fun GroupApplyRow(item: ImGroupApplyItem, onAccept: () -> Unit, onReject: () -> Unit) {
    val colors = LocalAppColors.current
    // A blank nickname falls back to the uid, and the first character of the result becomes the
    // avatar letter.
    val name = item.nickname.ifBlank { item.uid }
    // The colors are derived from the uid, not the name, so a user keeps the same colors when the
    // nickname changes.
    val (background, text) = messagesAvatarColors(item.uid)
    Row(
        Modifier.fillMaxWidth().background(colors.surface).padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        MessagesAvatarCircle(name.take(1), background, text, item.avatar)
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(name, color = colors.textPrimary, fontSize = 15.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // The reason line appears only when the reason is not blank, and it is cut to two
            // lines.
            if (item.applyReason.isNotBlank()) Text(item.applyReason, color = colors.textSecondary, fontSize = 12.sp, maxLines = 2)
        }
        // Status 0 is the only case with buttons. Any other status shows the server's statusText
        // when it is not blank. Otherwise 1 reads as accepted and every other value, for example 2
        // or 5, as rejected.
        when (item.status) {
            0 -> {
                TextButton(onClick = onReject) { Text("拒绝", color = colors.textSecondary) }
                Button(onClick = onAccept) { Text("同意") }
            }
            else -> Text(item.statusText.ifBlank { if (item.status == 1) "已同意" else "已拒绝" }, color = colors.textHint, fontSize = 13.sp)
        }
    }
    // The divider sits outside the Row, so every item gets one, the last included.
    HorizontalDivider(color = colors.divider)
}

/** A group's join requests: accept or reject each pending one; all of them on request. */
@Composable
fun MessagesGroupApplyScreen(groupId: String, onBack: () -> Unit) {
    val colors = LocalAppColors.current
    val repository = rememberImRepository()
    val coroutineScope = rememberCoroutineScope()
    val operationHint = remember { mutableStateOf<String?>(null) }
    val loading = remember { mutableStateOf(false) }
    val showAll = remember { mutableStateOf(false) }
    val itemsState = remember { mutableStateOf<List<ImGroupApplyItem>>(emptyList()) }
    val pendingCount = remember { mutableStateOf(0) }
    // Keyed on groupId and the switch's value. The first composition loads the list, and each flip
    // of "show handled" reloads page 1 with the new filter.
    LaunchedEffect(groupId, showAll.value) {
        refresh(coroutineScope, repository, groupId, loading, showAll, itemsState, pendingCount, operationHint)
    }
    // The list is read once per composition, and the same snapshot feeds both the empty check and
    // the lazy list.
    val items = itemsState.value
    Column(Modifier.fillMaxSize().background(colors.background)) {
        MessagesSubpageTopBar("入群申请（${pendingCount.value}）", onBack)
        Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
            Text("显示已处理", color = colors.textPrimary, fontSize = 14.sp, modifier = Modifier.weight(1f))
            Switch(checked = showAll.value, onCheckedChange = { showAll.value = it })
        }
        // A null or blank hint draws nothing, so no empty gap is left above the list.
        operationHint.value?.takeIf { it.isNotBlank() }?.let {
            Text(it, color = Color(0xFF2F80ED), fontSize = 13.sp, modifier = Modifier.padding(horizontal = 16.dp, vertical = 6.dp))
        }
        // An empty list means either the load is still running or it returned nothing; the loading
        // flag decides between spinner and empty text.
        if (items.isEmpty()) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                if (loading.value) CircularProgressIndicator() else Text("暂无入群申请", color = colors.textHint, fontSize = 14.sp)
            }
        } else {
            // Built from the current list and the same holders that refresh writes, then called
            // once for each visible index.
            val item = GroupApplyItemContent(items, coroutineScope, repository, operationHint, groupId, loading, showAll, itemsState, pendingCount)
            LazyColumn(Modifier.fillMaxSize()) {
                // Keys are applyId values, so rows keep their identity when a refresh replaces the
                // list.
                items(items.size, key = { items[it].applyId }) { item(this, it) }
            }
        }
    }
}

/** Loads the preview; on failure the hint tells why. */
internal suspend fun refreshPreview(
    repository: ImRepository,
    groupId: String,
    qrcodeHash: String?,
    loading: MutableState<Boolean>,
    preview: MutableState<ImGroupPreviewState?>,
    operationHint: MutableState<String>,
) {
    // The screen already starts with loading true; setting it here keeps it true on any rerun
    // after the group or the hash changes.
    loading.value = true
    repository.fetchGroupPreview(groupId, qrcodeHash)
        .onSuccess { preview.value = it }
        .onFailure { operationHint.value = it.message ?: "获取群信息失败" }
    // Cleared after either outcome, which turns the spinner into the empty-state text when no
    // preview arrived.
    loading.value = false
}

/** A group as one who may join sees it: join at once, or ask to join with a reason. */
@Composable
fun MessagesGroupPreviewScreen(groupId: String, qrcodeHash: String?, onBack: () -> Unit, onNavigateToChat: (String) -> Unit) {
    val colors = LocalAppColors.current
    val repository = rememberImRepository()
    val coroutineScope = rememberCoroutineScope()
    val preview = remember { mutableStateOf<ImGroupPreviewState?>(null) }
    val loading = remember { mutableStateOf(true) }
    val joining = remember { mutableStateOf(false) }
    val operationHint = remember { mutableStateOf("") }
    val applyReason = remember { mutableStateOf("") }
    // The local sessions are collected only so that a joined group can be opened by its stored
    // session id.
    val sessions by remember(repository) { repository.observeSessions() }.collectAsState(initial = emptyList())
    // Reloads whenever the group id or the QR hash changes; a null hash is passed through to the
    // repository unchanged.
    LaunchedEffect(groupId, qrcodeHash) {
        refreshPreview(repository, groupId, qrcodeHash, loading, preview, operationHint)
    }
    Column(Modifier.fillMaxSize().background(colors.background)) {
        MessagesSubpageTopBar("群资料", onBack)
        val state = preview.value
        // The hint starts as an empty string and stays hidden until some call writes a non-blank
        // message.
        if (operationHint.value.isNotBlank()) {
            Text(operationHint.value, color = Color(0xFF2F80ED), fontSize = 13.sp, modifier = Modifier.padding(horizontal = 16.dp, vertical = 6.dp))
        }
        when {
            // With no preview yet, the spinner shows while loading. Once loading is false the
            // failure text shows instead.
            state == null -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                if (loading.value) CircularProgressIndicator() else Text("群聊不存在或二维码已失效", color = colors.textHint, fontSize = 14.sp)
            }
            else -> Column(
                Modifier.fillMaxWidth().padding(20.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                val (background, text) = messagesAvatarColors(state.groupId)
                // A blank group name gives an empty first character, which falls back to "群". For
                // example, "" take(1) is "", so "群" is drawn.
                MessagesAvatarCircle(state.groupName.take(1).ifBlank { "群" }, background, text, state.groupAvatar, size = 64.dp)
                Text(state.groupName, color = colors.textPrimary, fontSize = 18.sp)
                // Nulls are dropped before joining. Group 123 with 50 members reads "群号 123 ·
                // 50人", and a null member count leaves just "群号 123".
                Text(
                    listOfNotNull("群号 ${state.groupId}", state.memberCount?.let { "${it}人" }).joinToString(" · "),
                    color = colors.textHint, fontSize = 13.sp
                )
                if (state.ownerNickname.isNotBlank()) Text("群主：${state.ownerNickname}", color = colors.textSecondary, fontSize = 13.sp)
                if (state.notice.isNotBlank()) Text(state.notice, color = colors.textSecondary, fontSize = 14.sp)
                Spacer(Modifier.height(12.dp))
                if (state.isJoined) {
                    // Looks up the locally stored session of this group. When there is none, the
                    // group id itself is passed to the chat callback.
                    val sessionId = sessions.firstOrNull { it.groupId == state.groupId }?.sessionId
                    Button(onClick = { onNavigateToChat(sessionId ?: state.groupId) }) { Text("进入群聊") }
                } else {
                    // A joinType of 2 asks for a reason and labels the button as an application;
                    // any other value is labelled as a direct join.
                    if (state.joinType == 2) {
                        OutlinedTextField(
                            value = applyReason.value,
                            onValueChange = { applyReason.value = it },
                            placeholder = { Text("申请理由") },
                            modifier = Modifier.fillMaxWidth()
                        )
                    }
                    // Enabled only while joining is false. joining is among the holders handed to
                    // GroupPreviewJoin together with the preview, reason and loading state.
                    Button(
                        enabled = !joining.value,
                        onClick = {
                            coroutineScope.launch {
                                GroupPreviewJoin(
                                    repository, state, preview, groupId, qrcodeHash, joining, operationHint, applyReason, loading, onNavigateToChat
                                )
                            }
                        }
                    ) { Text(if (state.joinType == 2) "申请加入" else "加入群聊") }
                }
            }
        }
    }
}

/** A group-invite card's ticket: accept (join the group) or reject. */
@Composable
fun MessagesGroupInviteHandleScreen(ticketHash: String, onBack: () -> Unit) {
    val colors = LocalAppColors.current
    val repository = rememberImRepository()
    val coroutineScope = rememberCoroutineScope()
    // One flag disables both buttons, so accept and reject cannot both be tapped while a call
    // runs.
    val handling = remember { mutableStateOf(false) }
    val operationHint = remember { mutableStateOf<String?>(null) }
    Column(Modifier.fillMaxSize().background(colors.background)) {
        MessagesSubpageTopBar("群邀请", onBack)
        Column(
            Modifier.fillMaxWidth().padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            Text("邀请你加入群聊", color = colors.textPrimary, fontSize = 16.sp)
            // Stays hidden until the accept or reject helper writes a message.
            operationHint.value?.let { Text(it, color = Color(0xFF2F80ED), fontSize = 13.sp) }
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                // Both actions launch on the screen's scope and share the same handling and hint
                // holders.
                TextButton(enabled = !handling.value, onClick = {
                    coroutineScope.launch { rejectGroupInvite(repository, ticketHash, handling, operationHint) }
                }) { Text("拒绝邀请", color = colors.textSecondary) }
                Button(enabled = !handling.value, onClick = {
                    coroutineScope.launch { acceptGroupInvite(repository, ticketHash, handling, operationHint) }
                }) { Text("接受邀请") }
            }
        }
    }
}

/** A tap on a friend's row flips their pick. */
internal class FriendRowClick(
    private val checked: Boolean,
    private val selectedUids: SnapshotStateList<String>,
    private val item: ImFriendEntity,
) : () -> Unit {
    /**
     * Uses the checked flag passed in at construction, not a fresh read of the list. A tap on a
     * picked row removes the uid, and a tap on an unpicked row adds it.
     */
    override fun invoke() {
        if (checked) selectedUids.remove(item.uid) else selectedUids.add(item.uid)
    }
}

/** The row's check box sets the pick. */
internal class FriendCheckChange(
    private val selectedUids: SnapshotStateList<String>,
    private val item: ImFriendEntity,
) : (Boolean) -> Unit {
    /**
     * A uid is added only when absent, so a repeated true still leaves one copy; false removes
     * that single entry.
     */
    override fun invoke(checked: Boolean) {
        if (checked) {
            if (item.uid !in selectedUids) selectedUids.add(item.uid)
        } else {
            selectedUids.remove(item.uid)
        }
    }
}

/** Pick friends who are not in the group yet; each gets an invite card. */
@Composable
fun MessagesGroupInviteScreen(groupId: String, onBack: () -> Unit) {
    val colors = LocalAppColors.current
    val repository = rememberImRepository()
    val coroutineScope = rememberCoroutineScope()
    // The friends and the group's members both come from repository flows and start as empty lists
    // until the first emission.
    val friends by remember(repository) { repository.observeFriends() }.collectAsState(initial = emptyList())
    val members by remember(repository, groupId) { repository.observeGroupMembers(groupId) }.collectAsState(initial = emptyList())
    val selectedUids = remember { mutableStateListOf<String>() }
    val inviting = remember { mutableStateOf(false) }
    val operationHint = remember { mutableStateOf("") }
    // Asks the repository to refresh both lists once per repository and group; the new rows then
    // arrive through the flows collected above.
    LaunchedEffect(repository, groupId) {
        repository.refreshFriends()
        repository.refreshGroupMembers(groupId)
    }
    // Recomputed only when either list changes. The member uids go into a set for the lookup. For
    // example, friends A, B and C with member B give candidates A and C.
    val candidates = remember(friends, members) {
        val memberUids = members.map { it.uid }.toSet()
        friends.filter { it.uid !in memberUids }
    }
    Column(Modifier.fillMaxSize().background(colors.background)) {
        MessagesSubpageTopBar("邀请好友", onBack)
        Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            // The hint takes the leftover width beside the button; while it is the empty string
            // the space stays blank.
            Text(operationHint.value, color = Color(0xFF2F80ED), fontSize = 13.sp, modifier = Modifier.weight(1f))
            // Needs at least one pick and no invite in progress. The count in the label follows
            // the snapshot list as picks change.
            Button(
                enabled = selectedUids.isNotEmpty() && !inviting.value,
                onClick = { coroutineScope.launch { inviteSelectedFriends(repository, groupId, selectedUids, inviting, operationHint) } }
            ) { Text("邀请(${selectedUids.size})") }
        }
        // This also shows while the flows have not emitted yet, since both lists start empty.
        if (candidates.isEmpty()) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Text("没有可邀请的好友", color = colors.textHint, fontSize = 14.sp)
            }
        } else {
            // The item content shares the pick list with the button above, so checking a row
            // updates the count and the enabled state.
            val item = GroupInviteItemContent(candidates, selectedUids, colors)
            LazyColumn(Modifier.fillMaxSize()) {
                // Keyed by uid, so a pick stays on the right friend when the candidate list is
                // recomputed.
                items(candidates.size, key = { candidates[it].uid }) { item(this, it) }
            }
        }
    }
}
