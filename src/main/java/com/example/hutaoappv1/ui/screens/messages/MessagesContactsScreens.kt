/*
 * Builds the IM contacts screens in Compose: the friends list with user search, the incoming
 * friend requests, a user's profile and the settings of a direct chat, plus the routes that open
 * them. Each screen gets an ImRepository from rememberImRepository and collects its observe flows
 * for display. A LaunchedEffect on entry starts the matching refresh or fetch. Entities pass
 * through the to-row-item mappers before the row composables draw them. User actions run as
 * suspend helpers on the screen's coroutine scope and report back through the MutableState values
 * the screen remembers and hands them, chiefly the hint line's text.
 */
package com.example.hutaoappv1.ui.screens.messages

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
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
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.hutaoappv1.AppNavigator
import com.example.hutaoappv1.AppRoute
import com.example.hutaoappv1.ChatRoute
import com.example.hutaoappv1.UserProfileRoute
import com.example.hutaoappv1.im.data.local.ImFriendApplyEntity
import com.example.hutaoappv1.im.data.local.ImFriendEntity
import com.example.hutaoappv1.im.data.local.ImSessionEntity
import com.example.hutaoappv1.im.rememberImRepository
import com.example.hutaoappv1.im.repository.ImFriendSearchResult
import com.example.hutaoappv1.im.repository.ImRepository
import com.example.hutaoappv1.im.repository.ImSessionDetailState
import com.example.hutaoappv1.im.repository.ImUserProfileState
import com.example.hutaoappv1.ui.theme.LocalAppColors
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.launch

/*
 * The contacts side of the messages: the friends list, the friend-request inbox, the user search,
 * a user's IM profile and the settings of a direct chat, with the routes that MainApp opens them by.
 */

/** Contacts: friends, the friend requests and the user search (the messages tab's "+"). */
data object FriendsRoute : AppRoute {
    /**
     * Maps each screen callback to a navigator step. The String given to the chat and profile
     * callbacks goes straight into ChatRoute or UserProfileRoute, so it must be a chat id or a
     * user id respectively.
     */
    @Composable
    override fun Content(nav: AppNavigator) = MessagesFriendsScreen(
        onBack = { nav.pop() },
        onNavigateToChat = { nav.push(ChatRoute(it)) },
        onNavigateToFriendApply = { nav.push(FriendApplyRoute) },
        onOpenUserProfile = { nav.push(UserProfileRoute(it)) },
        onNavigateToCreateGroup = { nav.push(CreateGroupRoute) },
    )
}

/** The friend requests sent to this account. */
data object FriendApplyRoute : AppRoute {
    /**
     * This screen only needs a way back; accepting and refusing happen in place on the screen
     * itself.
     */
    @Composable
    override fun Content(nav: AppNavigator) = MessagesFriendApplyScreen(onBack = { nav.pop() })
}

/** The settings of a direct chat; deleting the friend leaves the chat too. */
data class DirectChatSettingsRoute(val chatId: String) : AppRoute {
    /**
     * Leaving after a friend is deleted pops twice: once for this settings screen and once for the
     * chat beneath it, so the user lands on whatever opened that chat. It assumes the settings
     * screen was pushed directly on top of the chat.
     */
    @Composable
    override fun Content(nav: AppNavigator) = MessagesDirectChatSettingsScreen(
        chatId = chatId,
        onBack = { nav.pop() },
        onLeaveChat = { nav.pop(); nav.pop() },
        onOpenUserProfile = { nav.push(UserProfileRoute(it)) },
    )
}

/**
 * Emits the bar row and its divider as two siblings, so it only lays out as intended inside a
 * Column, which every caller here provides.
 */
@Composable
internal fun MessagesSubpageTopBar(title: String, onBack: () -> Unit) {
    // Colours come from the app theme's composition local, so the bar follows whatever
    // LocalAppColors the caller provides.
    val colors = LocalAppColors.current
    Row(Modifier.fillMaxWidth().background(colors.surface), verticalAlignment = Alignment.CenterVertically) {
        IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回") }
        Text(title, color = colors.textPrimary, fontSize = 17.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
    HorizontalDivider(color = colors.divider)
}

/**
 * Takes the MutableState itself rather than its value, so the screen and its suspend helpers write
 * one shared hint, and this line recomposes whenever they change it.
 */
@Composable
private fun MessagesHintLine(hintText: MutableState<String>) {
    // A blank hint removes the line entirely instead of leaving an empty padded gap; clearing the
    // hint to "" therefore hides it.
    if (hintText.value.isNotBlank()) {
        Text(
            hintText.value,
            color = Color(0xFF2F80ED),
            fontSize = 13.sp,
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp)
        )
    }
}

/**
 * Uses the theme's hint colour with extra top padding, which separates the groups in the friends
 * list.
 */
@Composable
private fun MessagesSectionTitle(text: String) {
    Text(
        text,
        color = LocalAppColors.current.textHint,
        fontSize = 13.sp,
        modifier = Modifier.padding(start = 16.dp, top = 14.dp, bottom = 8.dp)
    )
}

// ---- row models

internal fun ImFriendEntity.toFriendRowItem(): FriendRowItem {
    // The display name falls back from remark to nickname to uid, so it is never blank while uid
    // is not. For example, remark "", nickname "" and uid "u1" gives "u1", and the avatar label
    // "u".
    val name = remarkName.ifBlank { nickname.ifBlank { uid } }
    return FriendRowItem(
        uid = uid,
        displayName = name,
        subtitle = when {
            // Checked first, so a friend with status 2 shows the blocked label even when a remark
            // exists, and the nickname line is hidden.
            status == 2 -> "已拉黑"
            // The nickname is shown under the name only when a remark replaced it as the display
            // name; otherwise the two would repeat.
            remarkName.isNotBlank() -> "昵称：$nickname"
            else -> ""
        },
        avatarLabel = name.take(1),
        avatarUrl = avatar,
        isOnline = isOnline
    )
}

/**
 * Same fallback as for friends: a blank sender nickname shows the sender uid, and its first
 * character becomes the avatar label.
 */
internal fun ImFriendApplyEntity.toFriendApplyRowItem(): FriendApplyRowItem {
    // A new SimpleDateFormat is built on each call rather than shared between calls. It uses the
    // device's default time zone, and Date treats createTime as epoch milliseconds. A time of zero
    // or less yields "", which FriendApplyRow then leaves out.
    val name = fromNickname.ifBlank { fromUid }
    return FriendApplyRowItem(
        applyId = applyId,
        nickname = name,
        avatarLabel = name.take(1),
        avatarUrl = fromAvatar,
        applyMsg = applyMsg,
        status = status,
        time = if (createTime > 0) SimpleDateFormat("MM-dd HH:mm", Locale.CHINA).format(Date(createTime)) else ""
    )
}

/**
 * Only the avatar label falls back to the uid; the shown nickname stays as given, so a user
 * without a nickname gets an empty name line next to their ID.
 */
internal fun ImFriendSearchResult.toSearchUserRowItem(): SearchUserRowItem = SearchUserRowItem(
    uid = uid,
    nickname = nickname,
    relation = relation,
    avatarLabel = nickname.ifBlank { uid }.take(1),
    avatarUrl = avatar
)

/** The server's detail, its blanks filled from the local one; null when there is no server detail. */
internal fun ImSessionDetailState?.mergeWith(local: ImSessionDetailState?): ImSessionDetailState? {
    // The receiver is the fresh (server) detail. Without it the result is null, and callers keep
    // their current value through an elvis.
    val fresh = this ?: return null
    // Nothing to fill from, so the fresh detail is returned unchanged.
    if (local == null) return fresh
    // Only blank strings and a member count of zero or less are filled from local; every other
    // field, such as friendStatus and remarkName, always comes from the fresh copy. For example,
    // fresh displayName "" with memberCount 0, merged with local "A" and 3, gives "A" and 3.
    return fresh.copy(
        displayName = fresh.displayName.ifBlank { local.displayName },
        displayAvatar = fresh.displayAvatar.ifBlank { local.displayAvatar },
        otherUid = fresh.otherUid.ifBlank { local.otherUid },
        memberCount = if (fresh.memberCount > 0) fresh.memberCount else local.memberCount
    )
}

/** What the local session row knows of its detail. */
internal fun ImSessionEntity.toLocalDetail(): ImSessionDetailState = ImSessionDetailState(
    sessionId = sessionId,
    sessionType = sessionType,
    displayName = displayName,
    displayAvatar = displayAvatar,
    memberCount = memberCount,
    isOnline = isOnline,
    otherUid = otherUid.orEmpty()
)

// ---- rows

@Composable
internal fun FriendListRow(item: FriendRowItem, onClick: () -> Unit) {
    val colors = LocalAppColors.current
    val (background, text) = messagesAvatarColors(item.uid)
    Row(
        Modifier.fillMaxWidth().background(colors.surface).clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        MessagesAvatarCircle(item.avatarLabel, background, text, item.avatarUrl)
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(item.displayName, color = colors.textPrimary, fontSize = 15.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // A blank subtitle is skipped, so rows without one sit shorter around a single name
            // line.
            if (item.subtitle.isNotBlank()) Text(item.subtitle, color = colors.textHint, fontSize = 12.sp, maxLines = 1)
        }
        // The online tag is drawn after the weighted column, so it stays pinned at the right edge.
        if (item.isOnline) Text("在线", color = Color(0xFF27AE60), fontSize = 12.sp)
    }
}

/**
 * The row itself is not clickable; only the accept and refuse buttons act, and they show only
 * while the request is pending.
 */
@Composable
internal fun FriendApplyRow(item: FriendApplyRowItem, onAccept: () -> Unit, onReject: () -> Unit) {
    val colors = LocalAppColors.current
    // Colours are keyed on the apply id, not the sender uid, so two requests from the same sender
    // can get different colours.
    val (background, text) = messagesAvatarColors(item.applyId.toString())
    Row(
        Modifier.fillMaxWidth().background(colors.surface).padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        MessagesAvatarCircle(item.avatarLabel, background, text, item.avatarUrl)
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(item.nickname, color = colors.textPrimary, fontSize = 15.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(item.applyMsg, color = colors.textSecondary, fontSize = 12.sp, maxLines = 2)
            if (item.time.isNotBlank()) Text(item.time, color = colors.textHint, fontSize = 11.sp)
        }
        // Status 0 is pending and 1 accepted. Every other value falls to the refused label, so an
        // unknown status also reads as refused.
        when (item.status) {
            0 -> {
                TextButton(onClick = onReject) { Text("拒绝", color = colors.textSecondary) }
                Button(onClick = onAccept) { Text("同意") }
            }
            1 -> Text("已同意", color = colors.textHint, fontSize = 13.sp)
            else -> Text("已拒绝", color = colors.textHint, fontSize = 13.sp)
        }
    }
}

/** A found user; [onApply] (only for strangers) sends the friend request. */
@Composable
internal fun SearchUserRow(item: SearchUserRowItem, onClick: () -> Unit, onApply: (() -> Unit)?) {
    val colors = LocalAppColors.current
    val (background, text) = messagesAvatarColors(item.uid)
    Row(
        Modifier.fillMaxWidth().background(colors.surface).clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        MessagesAvatarCircle(item.avatarLabel, background, text, item.avatarUrl)
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(item.nickname, color = colors.textPrimary, fontSize = 15.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text("ID: ${item.uid}", color = colors.textHint, fontSize = 12.sp)
        }
        when {
            // A non-null onApply wins over the relation text. With a null onApply and a relation
            // other than "friend" or "pending_sent" (for example "self"), nothing is shown on the
            // right.
            onApply != null -> Button(onClick = onApply) { Text("加好友") }
            item.relation == "friend" -> Text("已是好友", color = colors.textHint, fontSize = 13.sp)
            item.relation == "pending_sent" -> Text("已申请", color = colors.textHint, fontSize = 13.sp)
        }
    }
}

// ---- screens

/**
 * Contacts: a search for users (a stranger gets an add button), the way to the friend requests,
 * and the friends; a tap on a friend opens the direct chat.
 */
@Composable
fun MessagesFriendsScreen(
    onBack: () -> Unit,
    onNavigateToChat: (String) -> Unit,
    onNavigateToFriendApply: () -> Unit,
    onOpenUserProfile: (String) -> Unit,
    onNavigateToCreateGroup: () -> Unit = {},
) {
    // Screen state lives in remembered MutableState values, so it survives recomposition but not
    // leaving the screen. The search action and the item content helpers share them by reference.
    val colors = LocalAppColors.current
    val repository = rememberImRepository()
    val coroutineScope = rememberCoroutineScope()
    // The flows are created under remember keyed on the repository, so recomposition does not
    // start a new collection. The initial empty list shows until the first emission.
    val friends by remember(repository) { repository.observeFriends() }.collectAsState(initial = emptyList())
    val applies by remember(repository) { repository.observeFriendApplies() }.collectAsState(initial = emptyList())
    val hintText = remember { mutableStateOf("") }
    val keyword = remember { mutableStateOf("") }
    val searching = remember { mutableStateOf(false) }
    val resultRows = remember { mutableStateOf<List<SearchUserRowItem>>(emptyList()) }
    val applyMsg = remember { mutableStateOf("请求添加你为好友") }
    // The search action holds the same state objects the UI reads, so whatever it writes to
    // results, the searching flag or the hint shows at once. It is invoked as a suspend call from
    // the button.
    val search = remember(repository) { SearchUsersAction(repository, searching, hintText, keyword, resultRows) }
    // Runs once per repository on entry. The friend list refresh finishes before the applies
    // refresh starts, while the flows above already show any local data.
    LaunchedEffect(repository) {
        repository.refreshFriends()
        repository.refreshFriendApplies()
    }
    // Row models are rebuilt only when the friends list changes, not on every keystroke in the
    // search field.
    val rows = remember(friends) { friends.map { it.toFriendRowItem() } }
    // Only pending requests (status 0) count toward the red number; accepted and refused ones stay
    // out of it.
    val pendingCount = applies.count { it.status == 0 }
    Column(Modifier.fillMaxSize().background(colors.background)) {
        MessagesSubpageTopBar("通讯录", onBack)
        Row(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(
                value = keyword.value,
                onValueChange = { keyword.value = it },
                placeholder = { Text("搜索用户昵称或ID") },
                singleLine = true,
                modifier = Modifier.weight(1f)
            )
            Spacer(Modifier.width(8.dp))
            // The button is off for a blank keyword and while a search is running, which prevents
            // two searches from overlapping.
            Button(
                enabled = keyword.value.isNotBlank() && !searching.value,
                onClick = { coroutineScope.launch { search() } }
            ) { Text("搜索") }
        }
        MessagesHintLine(hintText)
        LazyColumn(Modifier.fillMaxSize(), state = rememberLazyListState()) {
            // With no results, the whole search section, title included, is left out of the list.
            val found = resultRows.value
            if (found.isNotEmpty()) {
                item(key = "search_title") { MessagesSectionTitle("搜索结果") }
                // One content holder is built per composition of the list and shared by all result
                // items. It carries the apply message, the results and the hint, so a request sent
                // from a row can update them.
                val content = FriendItemContent(found, onOpenUserProfile, coroutineScope, repository, applyMsg, resultRows, hintText)
                // The key prefixes "user_" and "friend_" keep keys unique when a friend also
                // appears in the search results; LazyColumn rejects duplicate keys.
                items(found.size, key = { "user_${found[it].uid}" }) { content(this, it) }
            }
            item(key = "friend_apply") {
                Row(
                    Modifier.fillMaxWidth().background(colors.surface).clickable(onClick = onNavigateToFriendApply)
                        .padding(horizontal = 16.dp, vertical = 14.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text("新的朋友", color = colors.textPrimary, fontSize = 15.sp, modifier = Modifier.weight(1f))
                    // The count is hidden at zero, so the entry shows only its label when nothing
                    // is pending.
                    if (pendingCount > 0) Text("$pendingCount", color = Color(0xFFE53935), fontSize = 13.sp)
                }
            }
            item(key = "create_group") {
                Row(
                    Modifier.fillMaxWidth().background(colors.surface).clickable(onClick = onNavigateToCreateGroup)
                        .padding(horizontal = 16.dp, vertical = 14.dp)
                ) { Text("发起群聊", color = colors.textPrimary, fontSize = 15.sp) }
            }
            // The title shows the friend count, including zero, before the empty placeholder.
            item(key = "friends_title") { MessagesSectionTitle("好友（${rows.size}）") }
            if (rows.isEmpty()) {
                item(key = "friends_empty") {
                    Box(Modifier.fillMaxWidth().padding(24.dp), contentAlignment = Alignment.Center) {
                        Text("暂无好友", color = colors.textHint, fontSize = 14.sp)
                    }
                }
            }
            // Items are keyed by uid, so list state follows each friend through reordering.
            items(rows.size, key = { "friend_${rows[it].uid}" }) {
                // Each friend row gets the chat callback and the shared hint, so opening a chat
                // and reporting an error both go through the helper.
                FriendListItemContent(it, rows, coroutineScope, repository, onNavigateToChat, hintText)
            }
        }
    }
}

/** The friend requests sent to this account: accept or refuse each pending one. */
@Composable
fun MessagesFriendApplyScreen(onBack: () -> Unit) {
    // Reads the same applies flow as the friends screen, so both show the same requests and the
    // same changes.
    val colors = LocalAppColors.current
    val repository = rememberImRepository()
    val coroutineScope = rememberCoroutineScope()
    val applies by remember(repository) { repository.observeFriendApplies() }.collectAsState(initial = emptyList())
    // Refreshes once on entry; the flow keeps the list current afterwards.
    LaunchedEffect(repository) { repository.refreshFriendApplies() }
    val items = remember(applies) { applies.map { it.toFriendApplyRowItem() } }
    Column(Modifier.fillMaxSize().background(colors.background)) {
        MessagesSubpageTopBar("新的朋友", onBack)
        // Until the first emission, the list is empty, so the placeholder shows briefly even when
        // requests exist.
        if (items.isEmpty()) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Text("暂无好友申请", color = colors.textHint, fontSize = 14.sp)
            }
        } else {
            LazyColumn(Modifier.fillMaxSize()) {
                // Keyed by applyId, which must be unique among the items.
                items(items.size, key = { items[it].applyId }) {
                    // Accepting or refusing is handled inside the item helper on this screen's
                    // scope; the row only turns its status into buttons or a label.
                    FriendApplyItemContent(it, items, coroutineScope, repository)
                    HorizontalDivider(color = colors.divider)
                }
            }
        }
    }
}

/** Loads the profile of [targetUid]; on failure [fallbackProfile] stays shown with the error. */
internal suspend fun refreshProfile(
    repository: ImRepository,
    targetUid: String,
    loading: MutableState<Boolean>,
    remoteProfile: MutableState<ImUserProfileState?>,
    hintText: MutableState<String>,
    fallbackProfile: ImUserProfileState?
) {
    // The loading flag brackets the fetch; the profile screen reads it to show its loading text
    // and to disable the add button.
    loading.value = true
    // fetchUserProfile returns a Result, and exactly one of the two branches runs.
    repository.fetchUserProfile(targetUid)
        .onSuccess { remoteProfile.value = it }
        .onFailure {
            // On failure the fallback replaces whatever was shown, so a null fallback clears the
            // profile. A message-less error falls back to the fixed failure text.
            remoteProfile.value = fallbackProfile
            hintText.value = it.message ?: "获取用户资料失败"
        }
    // Reached after either branch, so loading is cleared on both success and failure.
    loading.value = false
}

/** A user's IM profile: a friend can be messaged, a stranger asked to be one. */
@Composable
fun MessagesUserProfileScreen(
    targetUid: String,
    onBack: () -> Unit,
    onNavigateToChat: (String) -> Unit,
) {
    // Relation, loading and the hint all belong to this screen; the helpers below receive them as
    // MutableState and write them directly.
    val colors = LocalAppColors.current
    val repository = rememberImRepository()
    val coroutineScope = rememberCoroutineScope()
    val loading = remember { mutableStateOf(false) }
    val remoteProfile = remember { mutableStateOf<ImUserProfileState?>(null) }
    val hintText = remember { mutableStateOf("") }
    val applyMsg = remember { mutableStateOf("请求添加你为好友") }
    // Keyed on the uid, so a new target restarts the load. With a null fallback, a failure leaves
    // the screen with only the hint and no profile.
    LaunchedEffect(targetUid) { refreshProfile(repository, targetUid, loading, remoteProfile, hintText, null) }
    // Read once per composition, so everything below works from one snapshot of the profile.
    val profile = remoteProfile.value
    Column(Modifier.fillMaxSize().background(colors.background)) {
        MessagesSubpageTopBar("用户资料", onBack)
        MessagesHintLine(hintText)
        // With no profile, only the loading text (or nothing) shows, and the early return skips
        // the rest of the column.
        if (profile == null) {
            Box(Modifier.fillMaxWidth().padding(24.dp), contentAlignment = Alignment.Center) {
                Text(if (loading.value) "加载中…" else "", color = colors.textHint, fontSize = 14.sp)
            }
            return@Column
        }
        // The name falls back from displayName to remark to nickname, an order unlike the friend
        // row, which starts at the remark.
        val name = profile.displayName.ifBlank { profile.remarkName.ifBlank { profile.nickname } }
        val (background, text) = messagesAvatarColors(profile.uid)
        Row(
            Modifier.fillMaxWidth().background(colors.surface).padding(16.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            MessagesAvatarCircle(name.take(1), background, text, profile.avatar, size = 56.dp)
            Spacer(Modifier.width(14.dp))
            Column {
                Text(name, color = colors.textPrimary, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                // The nickname line shows only when another field supplied the name, which avoids
                // printing it twice.
                if (name != profile.nickname) Text("昵称：${profile.nickname}", color = colors.textSecondary, fontSize = 13.sp)
                Text("ID: ${profile.uid}", color = colors.textHint, fontSize = 12.sp)
            }
        }
        Spacer(Modifier.height(16.dp))
        Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // The relation string picks the actions: "friend" can message, "pending_sent" waits,
            // "self" gets nothing, and any other value, such as an empty string, is treated as a
            // stranger.
            when (profile.relation) {
                "friend" -> Button(
                    onClick = {
                        coroutineScope.launch { navigateToDirectChat(repository, profile, targetUid, onNavigateToChat, hintText) }
                    },
                    modifier = Modifier.fillMaxWidth()
                ) { Text("发消息") }
                "pending_sent" -> Text("已发送好友申请，等待对方验证", color = colors.textSecondary, fontSize = 14.sp)
                "self" -> {}
                else -> {
                    // The apply message is remembered per screen, so an edit survives
                    // recomposition but resets on a new visit.
                    OutlinedTextField(
                        value = applyMsg.value,
                        onValueChange = { applyMsg.value = it },
                        label = { Text("验证消息") },
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth()
                    )
                    // Disabled while loading, so the request cannot go out during the profile load
                    // or while the send helper sets the flag.
                    Button(
                        enabled = !loading.value,
                        onClick = {
                            coroutineScope.launch {
                                // The helper also gets the loading flag and the profile state, so
                                // it can update both after the request.
                                sendFriendRequest(repository, profile, targetUid, applyMsg, hintText, loading, remoteProfile)
                            }
                        },
                        modifier = Modifier.fillMaxWidth()
                    ) { Text("添加好友") }
                }
            }
        }
    }
}

@Composable
private fun SettingsRow(title: String, value: String = "", color: Color? = null, onClick: (() -> Unit)? = null, trailing: @Composable () -> Unit = {}) {
    // Every row draws its own divider below it, so consecutive rows need no separators between
    // them.
    val colors = LocalAppColors.current
    Row(
        Modifier.fillMaxWidth().background(colors.surface)
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // A null colour means the theme's primary text colour; the delete row passes red instead.
        Text(title, color = color ?: colors.textPrimary, fontSize = 15.sp, modifier = Modifier.weight(1f))
        if (value.isNotBlank()) Text(value, color = colors.textHint, fontSize = 14.sp, maxLines = 1)
        trailing()
    }
    HorizontalDivider(color = colors.divider)
}

/** The settings of a direct chat: remark, pin, mute, clear the history, block and delete the friend. */
@Composable
fun MessagesDirectChatSettingsScreen(
    chatId: String,
    onBack: () -> Unit,
    onLeaveChat: () -> Unit,
    onOpenUserProfile: (String) -> Unit,
) {
    // Detail, toggles, hint and dialog flags are remembered separately, and the suspend helpers
    // below receive them and write them directly.
    val colors = LocalAppColors.current
    val repository = rememberImRepository()
    val coroutineScope = rememberCoroutineScope()
    // Collection restarts when the chat id changes. Null means the session row has not arrived, or
    // does not exist locally.
    val session by remember(repository, chatId) { repository.observeSession(chatId) }.collectAsState(initial = null)
    // Without a local row, a bare detail is built with sessionType 1 and an empty name. It is
    // recomputed on every composition and passed to the remark and block helpers.
    val localDetail = session?.toLocalDetail() ?: ImSessionDetailState(sessionId = chatId, sessionType = 1, displayName = "")
    // Seeded only on first composition. Later session changes reach it only through the two
    // effects below.
    val detailState = remember { mutableStateOf(localDetail) }
    val pinEnabled = remember { mutableStateOf(false) }
    val muteEnabled = remember { mutableStateOf(false) }
    val hintText = remember { mutableStateOf("") }
    val remarkInput = remember { mutableStateOf("") }
    val showRemarkDialog = remember { mutableStateOf(false) }
    val showClearDialog = remember { mutableStateOf(false) }
    val showBlockDialog = remember { mutableStateOf(false) }
    val showDeleteDialog = remember { mutableStateOf(false) }
    // Messages from helpers go to the hint line, not a platform toast.
    val showToast: (String) -> Unit = { hintText.value = it }
    // Keyed on whether the session exists, so this runs when the row first arrives, not on every
    // change to it. Later changes to the pin or notify fields do not reset the switches.
    LaunchedEffect(session != null) {
        val loaded = session ?: return@LaunchedEffect
        pinEnabled.value = loaded.isTop
        // A notifyLevel of 0 means muted, so any other level shows the switch off.
        muteEnabled.value = loaded.notifyLevel == 0
        // Here the current state is the fresh side: only its blank fields are filled from the row.
        // If the server detail arrived first, its values win.
        detailState.value = detailState.value.mergeWith(loaded.toLocalDetail()) ?: detailState.value
    }
    LaunchedEffect(chatId) {
        // The server detail wins over the current one, which only fills its blanks. A null result
        // leaves the current detail unchanged.
        detailState.value = repository.fetchSessionDetail(chatId).mergeWith(detailState.value) ?: detailState.value
    }
    val detail = detailState.value
    // Blank until some detail supplies the other user's id; the profile row and the friend helpers
    // depend on it.
    val friendUid = detail.otherUid
    // Friend status 2 is the blocked state and flips the block row and its dialog between block
    // and unblock.
    val blocked = detail.friendStatus == 2
    val name = detail.remarkName.ifBlank { detail.displayName }
    Column(Modifier.fillMaxSize().background(colors.background).verticalScroll(rememberScrollState())) {
        MessagesSubpageTopBar("聊天设置", onBack)
        MessagesHintLine(hintText)
        // Colours are keyed on the chat id, not the friend uid, so they can differ from this
        // friend's colours in the contacts list.
        val (background, text) = messagesAvatarColors(chatId)
        Row(
            Modifier.fillMaxWidth().background(colors.surface)
                .clickable(enabled = friendUid.isNotBlank()) { onOpenUserProfile(friendUid) }
                .padding(16.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            MessagesAvatarCircle(name.take(1), background, text, detail.displayAvatar, size = 48.dp)
            Spacer(Modifier.width(12.dp))
            Text(name, color = colors.textPrimary, fontSize = 16.sp, fontWeight = FontWeight.Medium)
        }
        Spacer(Modifier.height(10.dp))
        // The dialog starts from the current remark, so confirming without an edit sends it
        // unchanged.
        SettingsRow("设置备注", detail.remarkName, onClick = {
            remarkInput.value = detail.remarkName
            showRemarkDialog.value = true
        })
        SettingsRow("置顶聊天") {
            // The switch flips at once, before the request finishes. The state is handed to the
            // helper along with the new value.
            Switch(checked = pinEnabled.value, onCheckedChange = {
                pinEnabled.value = it
                coroutineScope.launch { setSessionPin(repository, chatId, it, showToast, pinEnabled) }
            })
        }
        SettingsRow("消息免打扰") {
            // Same pattern as pinning, with the mute state and its own helper.
            Switch(checked = muteEnabled.value, onCheckedChange = {
                muteEnabled.value = it
                coroutineScope.launch { setSessionMute(repository, chatId, it, showToast, muteEnabled) }
            })
        }
        SettingsRow("清空聊天记录", onClick = { showClearDialog.value = true })
        Spacer(Modifier.height(10.dp))
        // The label depends on the current friend status, so after an update to the detail the
        // same row offers the opposite action.
        SettingsRow(if (blocked) "取消拉黑" else "拉黑", onClick = { showBlockDialog.value = true })
        SettingsRow("删除好友", color = Color(0xFFE53935), onClick = { showDeleteDialog.value = true })
    }
    // Dialogs are drawn after the column, outside it, so scrolling the settings does not move
    // them.
    if (showRemarkDialog.value) {
        AlertDialog(
            onDismissRequest = { showRemarkDialog.value = false },
            title = { Text("设置备注") },
            text = {
                OutlinedTextField(
                    value = remarkInput.value,
                    onValueChange = { remarkInput.value = it },
                    placeholder = { Text("请输入备注名") },
                    singleLine = true
                )
            },
            confirmButton = {
                TextButton(onClick = {
                    coroutineScope.launch {
                        // The helper gets the friend uid, the local detail and the dialog flag, so
                        // closing the dialog and updating the detail are up to it. With a blank
                        // uid, the request carries an empty id.
                        updateDirectChatRemark(repository, chatId, friendUid, showToast, localDetail, remarkInput, detailState, showRemarkDialog)
                    }
                }) { Text("确认") }
            },
            dismissButton = { TextButton(onClick = { showRemarkDialog.value = false }) { Text("取消") } }
        )
    }
    // Confirming closes the dialog before the clear starts, so the dialog does not wait on the
    // network.
    if (showClearDialog.value) {
        AlertDialog(
            onDismissRequest = { showClearDialog.value = false },
            title = { Text("清空聊天记录") },
            text = { Text("确定清空与「$name」的聊天记录？") },
            confirmButton = {
                TextButton(onClick = {
                    showClearDialog.value = false
                    coroutineScope.launch { clearChatSession(repository, chatId, showToast) }
                }) { Text("确认清空", color = Color(0xFFE53935)) }
            },
            dismissButton = { TextButton(onClick = { showClearDialog.value = false }) { Text("取消") } }
        )
    }
    // The title and text follow the same blocked flag as the row, so the dialog always describes
    // the opposite of the current state.
    if (showBlockDialog.value) {
        AlertDialog(
            onDismissRequest = { showBlockDialog.value = false },
            title = { Text(if (blocked) "取消拉黑" else "拉黑") },
            text = { Text(if (blocked) "确定将「$name」移出黑名单？" else "确定拉黑「$name」？") },
            confirmButton = {
                TextButton(onClick = {
                    coroutineScope.launch {
                        // Gets the current blocked value to decide the direction, plus the detail
                        // state to update and the dialog flag to close.
                        toggleFriendBlock(repository, friendUid, blocked, showToast, chatId, localDetail, detailState, showBlockDialog)
                    }
                }) { Text("确认") }
            },
            dismissButton = { TextButton(onClick = { showBlockDialog.value = false }) { Text("取消") } }
        )
    }
    // The text tells the user that the direct chat will be hidden while its history is kept.
    if (showDeleteDialog.value) {
        AlertDialog(
            onDismissRequest = { showDeleteDialog.value = false },
            title = { Text("删除好友") },
            text = { Text("删除后会隐藏当前单聊会话，但聊天记录仍会保留。") },
            confirmButton = {
                TextButton(
                    onClick = {
                        coroutineScope.launch {
                            // onLeaveChat is the double pop from the route, so after a delete the
                            // user leaves both this screen and the chat.
                            confirmDeleteFriend(repository, chatId, friendUid, showToast, onLeaveChat, showDeleteDialog)
                        }
                    },
                    content = `ComposableSingletons$MessagesChatScreensKt`.confirmDeleteFriendLabel
                )
            },
            dismissButton = { TextButton(onClick = { showDeleteDialog.value = false }) { Text("取消") } }
        )
    }
}
