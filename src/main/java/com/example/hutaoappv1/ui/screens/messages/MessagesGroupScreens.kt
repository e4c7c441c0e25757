/*
 * Builds the create-group screen, a group chat's settings screen and its QR-code dialog.
 * Repository flows supply the session, the group and its members. Remembered MutableState holders
 * carry dialog flags and text inputs and are handed to suspend helpers, which perform each action
 * and write hints and flags back. Roles are integers: 3 is the owner, 2 an admin, and any other
 * value an ordinary member. Two permission functions decide which member actions appear. Quitting
 * or dissolving calls onLeaveChat, which the route turns into two pops.
 */
package com.example.hutaoappv1.ui.screens.messages

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.hutaoappv1.AppNavigator
import com.example.hutaoappv1.AppRoute
import com.example.hutaoappv1.ChatRoute
import com.example.hutaoappv1.data.model.UserSession
import com.example.hutaoappv1.im.data.local.ImGroupMemberEntity
import com.example.hutaoappv1.im.rememberImRepository
import com.example.hutaoappv1.im.repository.ImGroupQrcodeState
import com.example.hutaoappv1.im.repository.ImRepository
import com.example.hutaoappv1.im.repository.ImSessionDetailState
import com.example.hutaoappv1.ui.theme.LocalAppColors
import kotlinx.coroutines.launch

/*
 * Groups in the messages: creating one from the friends, and a group chat's settings (info, my
 * nickname, join setting, join requests, invites, QR code, members with kick, admin and transfer, pin,
 * mute, clear, quit, dissolve).
 */

/** Pick friends and a name; the new group's chat opens. */
data object CreateGroupRoute : AppRoute {
    /**
     * After a group is created, the picker is popped before the chat is pushed, so back from the
     * new chat skips the picker.
     */
    @Composable
    override fun Content(nav: AppNavigator) = MessagesCreateGroupScreen(
        onBack = { nav.pop() },
        onCreated = { nav.pop(); nav.push(ChatRoute(it)) },
    )
}

/** A group chat's settings; quitting or dissolving leaves the chat too. */
data class GroupChatSettingsRoute(val chatId: String, val groupId: String) : AppRoute {
    /**
     * onLeaveChat pops twice, removing this settings screen and the one beneath it.
     */
    @Composable
    override fun Content(nav: AppNavigator) = MessagesGroupChatSettingsScreen(
        chatId = chatId,
        groupId = groupId,
        onBack = { nav.pop() },
        onLeaveChat = { nav.pop(); nav.pop() },
        onNavigateToGroupApplies = { nav.push(GroupApplyListRoute(groupId)) },
        onNavigateToInvite = { nav.push(GroupInviteRoute(groupId)) },
    )
}

/** The owner (3) manages admins and members, an admin (2) members; nobody themself. */
internal fun canManageGroupMember(myRole: Int, targetRole: Int, isSelf: Boolean): Boolean =
    !isSelf && myRole >= 2 && myRole > targetRole

/** Only the owner grants or revokes the admin role, of anyone but themself. */
internal fun canToggleGroupAdmin(myRole: Int, targetRole: Int, isSelf: Boolean): Boolean =
    !isSelf && myRole == 3 && targetRole in 1..2

/**
 * Any role other than 3 or 2, for example 1, gets an empty label, which the member row reads as
 * "no badge".
 */
internal fun groupRoleLabel(role: Int): String = when (role) {
    3 -> "群主"
    2 -> "管理员"
    else -> ""
}

/**
 * The row is clickable whether or not canOperate is true; the flag only adds the grey "管理" marker
 * after the role badge.
 */
@Composable
internal fun GroupMemberListRow(member: ImGroupMemberEntity, canOperate: Boolean, onClick: () -> Unit) {
    val colors = LocalAppColors.current
    // The first non-blank of display nickname, group nickname, nickname and uid wins, so a member
    // with no names at all shows the uid.
    val name = member.displayNickname.ifBlank { member.groupNickname.ifBlank { member.nickname.ifBlank { member.uid } } }
    val (background, text) = messagesAvatarColors(member.uid)
    Row(
        Modifier.fillMaxWidth().background(colors.surface).clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        MessagesAvatarCircle(name.take(1), background, text, member.avatar, size = 36.dp)
        Spacer(Modifier.width(12.dp))
        Text(name, color = colors.textPrimary, fontSize = 15.sp, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
        val role = groupRoleLabel(member.role)
        // The badge shows only for the owner and admins, because other roles map to an empty
        // label.
        if (role.isNotEmpty()) Text(role, color = Color(0xFF2F80ED), fontSize = 12.sp)
        if (canOperate) Text("  管理", color = colors.textHint, fontSize = 12.sp)
    }
}

/** A group of the picked friends, under the name given. */
@Composable
fun MessagesCreateGroupScreen(onBack: () -> Unit, onCreated: (String) -> Unit) {
    val colors = LocalAppColors.current
    val repository = rememberImRepository()
    val coroutineScope = rememberCoroutineScope()
    // Friends come from a flow that starts empty; the refresh below fills it from the repository.
    val friends by remember(repository) { repository.observeFriends() }.collectAsState(initial = emptyList())
    val selectedUids = remember { mutableStateListOf<String>() }
    val groupName = remember { mutableStateOf("") }
    val creating = remember { mutableStateOf(false) }
    val hintText = remember { mutableStateOf("") }
    // Runs once per repository instance, not on every recomposition.
    LaunchedEffect(repository) { repository.refreshFriends() }
    Column(Modifier.fillMaxSize().background(colors.background)) {
        MessagesSubpageTopBar("发起群聊", onBack)
        Row(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(
                value = groupName.value,
                onValueChange = { groupName.value = it },
                placeholder = { Text("群名称") },
                singleLine = true,
                modifier = Modifier.weight(1f)
            )
            Spacer(Modifier.width(8.dp))
            // Needs a name that is not blank (only spaces still counts as blank), at least one
            // picked friend, and no creation in progress.
            Button(
                enabled = groupName.value.isNotBlank() && selectedUids.isNotEmpty() && !creating.value,
                onClick = {
                    coroutineScope.launch { createGroupAction(repository, selectedUids, creating, groupName, onCreated, hintText) }
                }
            ) { Text("创建(${selectedUids.size})") }
        }
        if (hintText.value.isNotBlank()) {
            Text(hintText.value, color = Color(0xFF2F80ED), fontSize = 13.sp, modifier = Modifier.padding(horizontal = 16.dp, vertical = 6.dp))
        }
        // The row content shares selectedUids with the button above, so picking updates the count
        // and the enabled state at once.
        val item = CreateGroupItem(friends, selectedUids, colors)
        LazyColumn(Modifier.fillMaxSize()) {
            // Keyed by uid, so picks stay attached to the same friend when the flow emits a new
            // list.
            items(friends.size, key = { friends[it].uid }) { item(this, it) }
        }
    }
}

/**
 * The row is clickable only when onClick is given, so plain info rows show no ripple. The value
 * takes spare width, but fill = false lets it shrink to its text. Trailing content such as a
 * Switch sits at the far end.
 */
@Composable
private fun GroupSettingsRow(title: String, value: String = "", color: Color? = null, onClick: (() -> Unit)? = null, trailing: @Composable () -> Unit = {}) {
    val colors = LocalAppColors.current
    Row(
        Modifier.fillMaxWidth().background(colors.surface)
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(title, color = color ?: colors.textPrimary, fontSize = 15.sp, modifier = Modifier.weight(1f))
        if (value.isNotBlank()) Text(value, color = colors.textHint, fontSize = 14.sp, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f, fill = false))
        trailing()
    }
    HorizontalDivider(color = colors.divider)
}

/** A group chat's settings, as far as the member's role allows. */
@Composable
fun MessagesGroupChatSettingsScreen(
    chatId: String,
    groupId: String,
    onBack: () -> Unit,
    onLeaveChat: () -> Unit,
    onNavigateToGroupApplies: () -> Unit = {},
    onNavigateToInvite: () -> Unit = {},
) {
    val colors = LocalAppColors.current
    val repository = rememberImRepository()
    val coroutineScope = rememberCoroutineScope()
    // The session, group and members each start as null or empty until their flows emit, and the
    // rows below fall back while they do.
    val session by remember(repository, chatId) { repository.observeSession(chatId) }.collectAsState(initial = null)
    val group by remember(repository, groupId) { repository.observeGroup(groupId) }.collectAsState(initial = null)
    val members by remember(repository, groupId) { repository.observeGroupMembers(groupId) }.collectAsState(initial = emptyList())
    val detailState = remember { mutableStateOf<ImSessionDetailState?>(null) }
    val operationHint = remember { mutableStateOf("") }
    // Action results written through showToast land in the same hint line as the other operations.
    val showToast: (String) -> Unit = { operationHint.value = it }
    val pinEnabled = remember { mutableStateOf(false) }
    val muteEnabled = remember { mutableStateOf(false) }
    val groupNameInput = remember { mutableStateOf("") }
    val noticeInput = remember { mutableStateOf("") }
    val groupAvatarFileIdInput = remember { mutableStateOf("") }
    val myGroupNicknameInput = remember { mutableStateOf("") }
    // Join type and invite permission inputs start at 1 and are overwritten just before each
    // setting update.
    val joinTypeInput = remember { mutableStateOf(1) }
    val invitePermissionInput = remember { mutableStateOf(1) }
    val showEditInfoDialog = remember { mutableStateOf(false) }
    val showNicknameDialog = remember { mutableStateOf(false) }
    val showSettingDialog = remember { mutableStateOf(false) }
    val showQuitDialog = remember { mutableStateOf(false) }
    val showDissolveDialog = remember { mutableStateOf(false) }
    val showMemberDialog = remember { mutableStateOf(false) }
    // Holds "set_admin" or "remove_admin" while the role change runs; updateGroupRole receives it.
    val pendingRoleAction = remember { mutableStateOf("") }
    val selectedMember = remember { mutableStateOf<ImGroupMemberEntity?>(null) }
    val showQrcodeDialog = remember { mutableStateOf(false) }
    val context = LocalContext.current
    val avatarUploading = remember { mutableStateOf(false) }
    val avatarHint = remember { mutableStateOf<String?>(null) }
    val groupAvatarPreviewUrl = remember { mutableStateOf("") }
    // A null uri, as when the picker is cancelled, is ignored. Otherwise the upload gets the
    // file-id input and the preview URL holders to fill.
    val pickAvatar = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) coroutineScope.launch {
            uploadGroupAvatar(context, uri, repository, avatarUploading, avatarHint, groupAvatarFileIdInput, groupAvatarPreviewUrl)
        }
    }
    // Runs on entry and when the chat or group id changes. It passes whatever session has emitted
    // by then, which is null before the first emission.
    LaunchedEffect(chatId, groupId) {
        loadGroupChatSettings(session?.toLocalDetail(), repository, chatId, groupId, detailState)
    }
    // Keyed on whether a session exists, so pin and mute are copied once, when the session first
    // arrives, and later emissions do not reset the switches. notifyLevel 0 counts as muted.
    LaunchedEffect(session != null) {
        val loaded = session ?: return@LaunchedEffect
        pinEnabled.value = loaded.isTop
        muteEnabled.value = loaded.notifyLevel == 0
    }
    // The role defaults to 1 until the group loads, so rows reserved for roles 2 and 3 stay hidden
    // until then.
    val myRole = group?.myRole ?: 1
    val currentUid = UserSession.userInfo.uid
    // Fallback order: the group's name if not blank, then the detail's display name, then the
    // session's, then the empty string.
    val groupName = group?.groupName?.ifBlank { null } ?: detailState.value?.displayName ?: session?.displayName.orEmpty()
    LazyColumn(Modifier.fillMaxSize().background(colors.background)) {
        item(key = "top") { MessagesSubpageTopBar("群设置", onBack) }
        if (operationHint.value.isNotBlank()) {
            item(key = "hint") {
                Text(operationHint.value, color = Color(0xFF2F80ED), fontSize = 13.sp, modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp))
            }
        }
        item(key = "info") {
            // Editing is open to roles 2 and 3. A tap seeds the inputs from the current values and
            // clears any earlier avatar file id and hint, so an earlier pick is not carried into a
            // new edit.
            GroupSettingsRow("群名称", groupName, onClick = if (myRole >= 2) {
                {
                    groupNameInput.value = groupName
                    noticeInput.value = group?.notice.orEmpty()
                    groupAvatarFileIdInput.value = ""
                    avatarHint.value = null
                    showEditInfoDialog.value = true
                }
            } else null)
            GroupSettingsRow("群公告", group?.notice.orEmpty().ifBlank { "未设置" })
            GroupSettingsRow("我在本群的昵称", group?.myGroupNickname.orEmpty().ifBlank { "未设置" }, onClick = {
                myGroupNicknameInput.value = group?.myGroupNickname.orEmpty()
                showNicknameDialog.value = true
            })
            // The switch shows the stored group's join type, not the input. A toggle sets joinType
            // to 2 or 1, copies the current invite permission (1 if unknown) and sends both
            // together.
            if (myRole >= 2) {
                GroupSettingsRow("入群需审核") {
                    Switch(checked = group?.joinType == 2, onCheckedChange = {
                        joinTypeInput.value = if (it) 2 else 1
                        invitePermissionInput.value = group?.invitePermission ?: 1
                        coroutineScope.launch {
                            updateGroupSetting(repository, groupId, joinTypeInput, invitePermissionInput, operationHint, showSettingDialog)
                        }
                    })
                }
            }
            if (myRole >= 2) GroupSettingsRow("入群申请", onClick = onNavigateToGroupApplies)
            // Invites and the QR code are open to admins and the owner, and to everyone when the
            // group's invitePermission is 1.
            if (myRole >= 2 || group?.invitePermission == 1) {
                GroupSettingsRow("邀请好友", onClick = onNavigateToInvite)
                GroupSettingsRow("群二维码", onClick = { showQrcodeDialog.value = true })
            }
            Spacer(Modifier.height(10.dp))
            Text(
                "群成员（${members.size}）",
                color = colors.textHint,
                fontSize = 13.sp,
                modifier = Modifier.padding(start = 16.dp, bottom = 6.dp)
            )
        }
        // The "member_" prefix keeps these keys apart from the fixed keys "top", "hint", "info"
        // and "actions".
        items(members.size, key = { "member_${members[it].uid}" }) {
            GroupMemberItem(this, it, members, myRole, currentUid, operationHint, selectedMember)
        }
        item(key = "actions") {
            Spacer(Modifier.height(10.dp))
            // The switch flips at once. The call receives the wanted value and the holder, so it
            // can change the switch again after the call.
            GroupSettingsRow("置顶聊天") {
                Switch(checked = pinEnabled.value, onCheckedChange = {
                    pinEnabled.value = it
                    coroutineScope.launch { setGroupPinToTop(repository, chatId, it, showToast, pinEnabled) }
                })
            }
            GroupSettingsRow("消息免打扰") {
                Switch(checked = muteEnabled.value, onCheckedChange = {
                    muteEnabled.value = it
                    coroutineScope.launch { setGroupMuteNotification(repository, chatId, it, showToast, muteEnabled) }
                })
            }
            // Clearing has no confirmation dialog; the result reaches the hint through showToast.
            GroupSettingsRow("清空聊天记录", onClick = { coroutineScope.launch { clearGroupChatHistory(repository, chatId, showToast) } })
            Spacer(Modifier.height(10.dp))
            // The owner gets only dissolve and every other role only quit, so the owner never sees
            // a quit option.
            if (myRole == 3) {
                GroupSettingsRow("解散群聊", color = Color(0xFFE53935), onClick = { showDissolveDialog.value = true })
            } else {
                GroupSettingsRow("退出群聊", color = Color(0xFFE53935), onClick = { showQuitDialog.value = true })
            }
        }
    }
    // The dialog is open while a member is selected; dismissing it or tapping cancel clears the
    // selection.
    selectedMember.value?.let { member ->
        val isSelf = member.uid == currentUid
        // Falls back from display nickname to nickname to uid, skipping the group nickname used in
        // the list row.
        val name = member.displayNickname.ifBlank { member.nickname.ifBlank { member.uid } }
        AlertDialog(
            onDismissRequest = { selectedMember.value = null },
            title = { Text(name) },
            text = {
                Column {
                    // Admin toggle and owner transfer appear together, only when the owner acts on
                    // someone else with role 1 or 2. For example, the owner tapping an admin sees
                    // "撤销管理员", which sends remove_admin.
                    if (canToggleGroupAdmin(myRole, member.role, isSelf)) {
                        val action = if (member.role == 2) "remove_admin" else "set_admin"
                        TextButton(onClick = {
                            pendingRoleAction.value = action
                            coroutineScope.launch {
                                updateGroupRole(repository, groupId, member, pendingRoleAction, operationHint, showMemberDialog, selectedMember)
                            }
                        }) { Text(if (member.role == 2) "撤销管理员" else "设为管理员") }
                        TextButton(onClick = {
                            coroutineScope.launch {
                                transferGroupOwner(repository, groupId, member, operationHint, showMemberDialog, selectedMember)
                            }
                        }) { Text("转让群主") }
                    }
                    // Kick appears when my role is at least 2 and strictly above the target's. An
                    // admin (2) can remove a member (1) but not another admin or the owner.
                    if (canManageGroupMember(myRole, member.role, isSelf)) {
                        TextButton(onClick = {
                            coroutineScope.launch {
                                kickGroupMember(repository, groupId, member, operationHint, showMemberDialog, selectedMember)
                            }
                        }) { Text("移出群聊", color = Color(0xFFE53935)) }
                    }
                }
            },
            confirmButton = {},
            dismissButton = { TextButton(onClick = { selectedMember.value = null }) { Text("取消") } }
        )
    }
    // Saving sends the name, the notice and any uploaded avatar file id; an empty file id is what
    // a new edit starts with.
    if (showEditInfoDialog.value) {
        AlertDialog(
            onDismissRequest = { showEditInfoDialog.value = false },
            title = { Text("编辑群信息") },
            text = {
                Column {
                    OutlinedTextField(value = groupNameInput.value, onValueChange = { groupNameInput.value = it }, label = { Text("群名称") }, singleLine = true)
                    OutlinedTextField(value = noticeInput.value, onValueChange = { noticeInput.value = it }, label = { Text("群公告") })
                    // Disabled while an upload is running, so only one picked image is uploaded at
                    // a time.
                    TextButton(enabled = !avatarUploading.value, onClick = { pickAvatar.launch("image/*") }) { Text("更换群头像") }
                    avatarHint.value?.let { Text(it, color = Color(0xFF2F80ED), fontSize = 13.sp) }
                }
            },
            confirmButton = {
                TextButton(onClick = {
                    coroutineScope.launch {
                        updateGroupInfo(repository, groupId, groupNameInput, noticeInput, groupAvatarFileIdInput, operationHint, showEditInfoDialog)
                    }
                }) { Text("保存") }
            },
            dismissButton = { TextButton(onClick = { showEditInfoDialog.value = false }) { Text("取消") } }
        )
    }
    // The dialog is composed only while the flag is true, so each opening starts its effect again
    // and creates a fresh code.
    if (showQrcodeDialog.value) {
        GroupQrcodeDialog(repository, groupId, groupName, operationHint, onDismiss = { showQrcodeDialog.value = false })
    }
    if (showNicknameDialog.value) {
        AlertDialog(
            onDismissRequest = { showNicknameDialog.value = false },
            title = { Text("我在本群的昵称") },
            text = {
                OutlinedTextField(value = myGroupNicknameInput.value, onValueChange = { myGroupNicknameInput.value = it }, singleLine = true)
            },
            confirmButton = {
                TextButton(onClick = {
                    coroutineScope.launch {
                        updateMyGroupNickname(repository, groupId, myGroupNicknameInput, operationHint, showNicknameDialog)
                    }
                }) { Text("保存") }
            },
            dismissButton = { TextButton(onClick = { showNicknameDialog.value = false }) { Text("取消") } }
        )
    }
    // Confirming passes onLeaveChat and the dialog flag to quitGroupChat, which reports through
    // showToast.
    if (showQuitDialog.value) {
        AlertDialog(
            onDismissRequest = { showQuitDialog.value = false },
            title = { Text("退出群聊") },
            text = { Text("退出后你将不再接收该群消息，后续需重新加入或重新申请入群。") },
            confirmButton = {
                TextButton(
                    onClick = { coroutineScope.launch { quitGroupChat(repository, chatId, groupId, showToast, onLeaveChat, showQuitDialog) } },
                    content = `ComposableSingletons$MessagesChatScreensKt`.confirmLeaveGroupLabel
                )
            },
            dismissButton = { TextButton(onClick = { showQuitDialog.value = false }) { Text("取消") } }
        )
    }
    // Reachable only by the owner, since only role 3 gets the dissolve row.
    if (showDissolveDialog.value) {
        AlertDialog(
            onDismissRequest = { showDissolveDialog.value = false },
            title = { Text("解散群聊") },
            text = { Text("解散后所有成员将被移出，聊天不再可用。") },
            confirmButton = {
                TextButton(onClick = {
                    coroutineScope.launch { dissolveGroup(repository, chatId, groupId, onLeaveChat, operationHint, showDissolveDialog) }
                }) { Text("确认解散", color = Color(0xFFE53935)) }
            },
            dismissButton = { TextButton(onClick = { showDissolveDialog.value = false }) { Text("取消") } }
        )
    }
}

/** The group's QR code: made on opening; saved as a poster, or revoked. */
@Composable
private fun GroupQrcodeDialog(
    repository: ImRepository,
    groupId: String,
    displayName: String,
    operationHint: MutableState<String>,
    onDismiss: () -> Unit,
) {
    val context = LocalContext.current
    val coroutineScope = rememberCoroutineScope()
    // busy starts true, so both buttons stay disabled until the creation call has finished.
    val qrcodeState = remember { mutableStateOf<ImGroupQrcodeState?>(null) }
    val qrBitmap = remember { mutableStateOf<Bitmap?>(null) }
    val busy = remember { mutableStateOf(true) }
    // Creates the code when the dialog enters composition. On failure the hint gets the error and
    // the dialog closes itself.
    LaunchedEffect(groupId) {
        repository.createGroupQrcode(groupId)
            .onSuccess {
                qrcodeState.value = it
                // The bitmap is built from the returned content; the save button needs it to be
                // non-null.
                qrBitmap.value = GroupQrcodeBitmap(it.qrcodeContent)
            }
            .onFailure { operationHint.value = it.message ?: "生成群二维码失败"; onDismiss() }
        // Cleared after either outcome, which enables the buttons that have the state they need.
        busy.value = false
    }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("群二维码") },
        text = {
            Column(horizontalAlignment = Alignment.CenterHorizontally, modifier = Modifier.fillMaxWidth()) {
                Text(displayName)
                qrBitmap.value?.let {
                    Image(bitmap = it.asImageBitmap(), contentDescription = "群二维码", modifier = Modifier.size(200.dp))
                }
                // The expiry line shows only when the server sends non-blank text.
                qrcodeState.value?.expireTimeText?.takeIf { it.isNotBlank() }?.let { Text("有效期至 $it", fontSize = 12.sp) }
            }
        },
        confirmButton = {
            TextButton(enabled = !busy.value && qrBitmap.value != null, onClick = {
                val qr = qrBitmap.value ?: return@TextButton
                busy.value = true
                coroutineScope.launch {
                    // Uses the bitmap captured at tap time. busy was set before launching, so a
                    // second tap cannot start another save.
                    val poster = GroupQrcodePoster(displayName, qr, qrcodeState)
                    // fold maps success to the saved message and failure to its message or a
                    // default. The dialog then closes either way.
                    operationHint.value = SaveGroupQrcodePoster(context, poster).fold({ "群二维码已保存到相册" }, { it.message ?: "保存失败" })
                    busy.value = false
                    onDismiss()
                }
            }) { Text("保存到相册") }
        },
        dismissButton = {
            TextButton(enabled = !busy.value && qrcodeState.value != null, onClick = {
                val hash = qrcodeState.value?.codeHash ?: return@TextButton
                busy.value = true
                coroutineScope.launch {
                    // Revokes by the code hash captured at tap time; success and failure both end
                    // in a hint and a closed dialog.
                    operationHint.value = repository.revokeGroupQrcode(hash).fold({ "群二维码已撤销" }, { it.message ?: "撤销失败" })
                    busy.value = false
                    onDismiss()
                }
            }) { Text("撤销二维码") }
        }
    )
}
