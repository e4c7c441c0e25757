/*
 * Builds a board's moderation centre with tabs for reports, post actions, reply actions and rules.
 * Each tab is loaded through BbsModerationApi by one effect keyed on the tab, the report-status
 * filter and a refresh counter. All UI state sits in remember slots of BbsModerationScreen and is
 * handed as MutableState objects to row builders, handler factories and submit actions; the
 * accessor functions read and write those same objects. A non-null target state opens the matching
 * dialog, and confirming launches a submit action that is given the reports list and refreshToken.
 * applyPostAction and applyReplyAction patch the loaded list in place, and emitPostModerationSync
 * publishes post changes to BookCirclePostSyncStore.
 */
package com.example.hutaoappv1.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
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
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.hutaoappv1.AppNavigator
import com.example.hutaoappv1.AppRoute
import com.example.hutaoappv1.data.model.UserSession
import com.example.hutaoappv1.ui.theme.textHint
import com.example.hutaoappv1.ui.theme.textSecondary
import kotlinx.coroutines.launch

/** A board's moderation centre, opened from the board page by its moderators. */
internal data class BbsModerationRoute(val parentCateId: Int, val name: String) : AppRoute {
    /**
     * Going back pops this route off the navigator.
     */
    @Composable
    override fun Content(nav: AppNavigator) = BbsModerationScreen(parentCateId, name, onBack = { nav.pop() })
}

/** The post actions a moderator may apply (action, label); "official_hide" is for global moderators. */
internal val bbsPostActions = listOf("top" to "置顶", "untop" to "取消置顶", "essence" to "加精", "unessence" to "取消加精", "hide" to "隐藏帖子", "official_hide" to "官方隐藏帖子", "restore" to "恢复帖子")
/**
 * Reply actions offered on every reported reply; applyReplyAction treats any action other than
 * restore as hiding.
 */
internal val bbsReplyActions = listOf("hide" to "隐藏回复", "restore" to "恢复回复")
/**
 * Report status codes with their labels. They feed both the filter chips and the status text of
 * each report card, where a code not in this list shows nothing.
 */
internal val bbsReportStatuses = listOf(0 to "待处理", 1 to "已成立", 2 to "已驳回")

// ---- state accessors the fragments call ----

internal fun setIsSubmittingAction(state: MutableState<Boolean>, value: Boolean) { state.value = value }
internal fun getSelectedHandleStatus(state: MutableIntState): Int = state.intValue
internal fun setSelectedHandleStatus(selectedHandleStatus: MutableIntState, value: Int) { selectedHandleStatus.intValue = value }
internal fun getHandleResultText(state: MutableState<String>): String = state.value
internal fun setHandleResultText(state: MutableState<String>, value: String) { state.value = value }
internal fun getReports(state: MutableState<List<ModerationReportItem>>): List<ModerationReportItem> = state.value
internal fun setReports(state: MutableState<List<ModerationReportItem>>, value: List<ModerationReportItem>) { state.value = value }
internal fun setSelectedReportToHandle(state: MutableState<ModerationReportItem?>, value: ModerationReportItem?) { state.value = value }
internal fun getRefreshToken(state: MutableIntState): Int = state.intValue
internal fun setRefreshToken(state: MutableIntState, value: Int) { state.intValue = value }
internal fun getSelectedPostAction(state: MutableState<String>): String = state.value
internal fun setSelectedPostAction(state: MutableState<String>, value: String) { state.value = value }
internal fun getPostActionReason(state: MutableState<String>): String = state.value
internal fun setPostActionReason(state: MutableState<String>, value: String) { state.value = value }
internal fun setSelectedPostActionTarget(state: MutableState<ModerationReportItem?>, value: ModerationReportItem?) { state.value = value }
internal fun selectedReplyActionValue(state: MutableState<String>): String = state.value
internal fun setSelectedReplyAction(state: MutableState<String>, value: String) { state.value = value }
internal fun replyActionReasonValue(state: MutableState<String>): String = state.value
internal fun setReplyActionReason(state: MutableState<String>, value: String) { state.value = value }
internal fun setSelectedReplyActionTarget(state: MutableState<ModerationReportItem?>, value: ModerationReportItem?) { state.value = value }
internal fun setIsSavingRules(state: MutableState<Boolean>, value: Boolean) { state.value = value }
internal fun getRulesDraft(state: MutableState<String>): String = state.value
internal fun currentRoleValue(state: MutableState<ModerationMember?>): ModerationMember? = state.value

/**
 * Binds one report and the three report-dialog states into a click handler that takes no
 * arguments.
 */
internal fun reportHandleHandler(item: ModerationReportItem, selectedReportToHandle: MutableState<ModerationReportItem?>, selectedHandleStatus: MutableIntState, handleResultText: MutableState<String>): () -> Unit =
    ReportHandleAction(item, selectedReportToHandle, selectedHandleStatus, handleResultText)

/**
 * Binds one report and the post-dialog states into a handler that takes the chosen action key, one
 * of the first elements of bbsPostActions.
 */
internal fun postActionHandler(item: ModerationReportItem, selectedPostActionTarget: MutableState<ModerationReportItem?>, selectedPostAction: MutableState<String>, postActionReason: MutableState<String>): (String) -> Unit =
    PostActionSelection(item, selectedPostActionTarget, selectedPostAction, postActionReason)

/**
 * Binds one report and the reply-dialog states into a handler that takes an action key from
 * bbsReplyActions.
 */
internal fun replyActionHandler(item: ModerationReportItem, selectedReplyActionTarget: MutableState<ModerationReportItem?>, selectedReplyAction: MutableState<String>, replyActionReason: MutableState<String>): (String) -> Unit =
    ReplyActionSelection(item, selectedReplyActionTarget, selectedReplyAction, replyActionReason)

/** The reported post of each row with [action] applied, before the reload arrives. */
internal fun applyPostAction(reports: MutableState<List<ModerationReportItem>>, postId: Long, action: String) {
    // Maps every row, so all reports pointing at the same post change together; rows whose
    // targetPost is null or belongs to another post are returned unchanged. Both hide actions set
    // status 3, the value the cards show as hidden, and restore sets status 1. For example, a
    // report on post 42 with action "essence" gets isEssence = true and keeps its other fields. An
    // unknown action leaves the post unchanged.
    reports.value = reports.value.map { report ->
        val post = report.targetPost?.takeIf { it.postId == postId } ?: return@map report
        report.copy(targetPost = when (action) {
            "top" -> post.copy(isTop = true)
            "untop" -> post.copy(isTop = false)
            "essence" -> post.copy(isEssence = true)
            "unessence" -> post.copy(isEssence = false)
            "hide", "official_hide" -> post.copy(status = 3)
            "restore" -> post.copy(status = 1)
            else -> post
        })
    }
}

/**
 * Matches rows by replyId in the same way. Restore sets status 1 and every other action sets 3, so
 * a row for reply 9 with action "hide" ends up with status 3.
 */
internal fun applyReplyAction(reports: MutableState<List<ModerationReportItem>>, replyId: Long, action: String) {
    reports.value = reports.value.map { report ->
        val reply = report.targetReply?.takeIf { it.replyId == replyId } ?: return@map report
        report.copy(targetReply = reply.copy(status = if (action == "restore") 1 else 3))
    }
}

/** Tells the other screens what a post action changed. */
internal fun emitPostModerationSync(postId: Long, action: String, post: ModerationTargetPost) {
    // Each pair of opposite actions drives one flag, so "untop" emits isTop = false and
    // "unessence" emits isEssence = false. Both hide actions send isHidden with status 3, while
    // restore sends status 1 and the post's title instead of an isHidden flag. Any other action
    // emits nothing.
    when (action) {
        "top", "untop" -> BookCirclePostSyncStore.emit(postId = postId, isTop = action == "top")
        "essence", "unessence" -> BookCirclePostSyncStore.emit(postId = postId, isEssence = action == "essence")
        "hide", "official_hide" -> BookCirclePostSyncStore.emit(postId = postId, isHidden = true, moderationStatus = 3)
        "restore" -> BookCirclePostSyncStore.emit(postId = postId, title = post.title, moderationStatus = 1)
    }
}

/**
 * A thin wrapper so all of this screen's choice chips go through FilterPill.
 */
@Composable
internal fun GovernanceChoiceChip(label: String, selected: Boolean, onClick: () -> Unit) = FilterPill(label, selected, onClick)

@Composable
private fun ModerationCard(title: String, lines: List<String>, content: @Composable () -> Unit) {
    // The shared card frame: a one-line title, up to two lines for each detail line, then the
    // caller's content.
    Surface(shape = RoundedCornerShape(10.dp), tonalElevation = 1.dp, modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp)) {
        Column(Modifier.padding(12.dp)) {
            Text(title, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // Blank lines are skipped, so an optional line passed as empty text takes no space.
            lines.filter { it.isNotBlank() }.forEach { Text(it, fontSize = 13.sp, color = textSecondary, maxLines = 2, overflow = TextOverflow.Ellipsis) }
            content()
        }
    }
}

/**
 * Three detail lines for a report card. The type label comes from bbsReportTypes and the status
 * label from bbsReportStatuses, and each is empty when the code is not listed. The third line
 * stays empty unless a handling result exists; it then adds the handler's nickname in brackets
 * when a handler is set.
 */
private fun reportLines(item: ModerationReportItem): List<String> = listOf(
    "举报人 ${item.reporter.nickname}：${bbsReportTypes.firstOrNull { it.first == item.reportType }?.second.orEmpty()} ${item.reason}",
    "${item.createTime}  " + (bbsReportStatuses.firstOrNull { it.first == item.status }?.second ?: ""),
    if (item.handleResult.isNotBlank()) "处理结果：${item.handleResult}" + (item.handler?.let { "（${it.nickname}）" } ?: "") else ""
)

@Composable
internal fun ModerationReportCard(item: ModerationReportItem, onHandle: () -> Unit) {
    // The title falls back from the post title to the reply text with a prefix, and then to empty
    // text when the report has neither target.
    val target = item.targetPost?.title ?: item.targetReply?.let { "回复：" + it.contentText } ?: ""
    ModerationCard(target, reportLines(item)) {
        // Status 0 means pending, so only pending reports get the first-handling label; reports
        // already handled can be handled again.
        TextButton(onClick = onHandle) { Text(if (item.status == 0) "处理" else "重新处理") }
    }
}

@Composable
internal fun ModerationPostActionCard(item: ModerationReportItem, currentRole: ModerationMember?, onAction: (String) -> Unit) {
    // A row without a target post draws nothing.
    val post = item.targetPost ?: return
    // Tags for top, essence and hidden (status 3) are joined by spaces. A post that is on top and
    // hidden shows two tags, and a plain post shows none.
    val state = listOfNotNull("置顶".takeIf { post.isTop }, "精华".takeIf { post.isEssence }, "已隐藏".takeIf { post.status == 3 }).joinToString(" ")
    ModerationCard(post.title, listOf("作者 ${post.author.nickname}  $state", post.contentText)) {
        // official_hide is offered only when the current role is known and global. While the role
        // is still loading, or when the user is not in the moderator list, that action is filtered
        // out.
        val actions = bbsPostActions.filter { it.first != "official_hide" || currentRole?.isGlobal == true }
        LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            val chip = GovernanceActionChipItems4(actions, "", onAction)
            items(actions.size) { chip(this, it) }
        }
    }
}

@Composable
internal fun ModerationReplyActionCard(item: ModerationReportItem, currentRole: ModerationMember?, onAction: (String) -> Unit) {
    // A row without a target reply draws nothing; the hidden tag below is added only for status 3.
    val reply = item.targetReply ?: return
    ModerationCard(reply.contentText, listOf("作者 ${reply.author.nickname}  帖子：${reply.postTitle}" + if (reply.status == 3) "  已隐藏" else "")) {
        LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            val chip = GovernanceActionChipItems4(bbsReplyActions, "", onAction)
            items(bbsReplyActions.size) { chip(this, it) }
        }
    }
}

/** Reports, post and reply actions and the rules of one board, for its moderators. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun BbsModerationScreen(parentCateId: Int, categoryName: String, onBack: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Starts on the reports tab, and the tab's ordinal is also the TabRow's selected index.
    val section = remember { mutableStateOf(BbsGovernanceSection.Reports) }
    val reportStatus = remember { mutableIntStateOf(0) }
    val reports = remember { mutableStateOf(emptyList<ModerationReportItem>()) }
    val loaded = remember { mutableStateOf(false) }
    // Serves only as a key of the load effect: any change to its value reloads the current tab.
    val refreshToken = remember { mutableIntStateOf(0) }
    val currentRole = remember { mutableStateOf<ModerationMember?>(null) }
    val isSubmittingAction = remember { mutableStateOf(false) }
    val selectedReportToHandle = remember { mutableStateOf<ModerationReportItem?>(null) }
    // Defaults to 1, the first choice in the handle dialog.
    val selectedHandleStatus = remember { mutableIntStateOf(1) }
    val handleResultText = remember { mutableStateOf("") }
    val selectedPostActionTarget = remember { mutableStateOf<ModerationReportItem?>(null) }
    val selectedPostAction = remember { mutableStateOf("") }
    val postActionReason = remember { mutableStateOf("") }
    val selectedReplyActionTarget = remember { mutableStateOf<ModerationReportItem?>(null) }
    val selectedReplyAction = remember { mutableStateOf("") }
    val replyActionReason = remember { mutableStateOf("") }
    val rulesDraft = remember { mutableStateOf("") }
    val isSavingRules = remember { mutableStateOf(false) }

    // Runs once per screen. The current user's entry is looked up by uid in the moderator list; a
    // failed fetch or no matching entry leaves the role null, which hides global-only actions.
    LaunchedEffect(Unit) {
        val uid = UserSession.userInfo.uid
        currentRole.value = BbsModerationApi.fetchModerators(context, parentCateId).orEmpty().firstOrNull { it.uid == uid }
    }
    // Reloads on a tab switch, on a status filter change and on every refreshToken change.
    LaunchedEffect(section.value, reportStatus.intValue, refreshToken.intValue) {
        when (section.value) {
            // The rules tab overwrites rulesDraft with the saved text, so any unsaved edits are
            // replaced whenever this effect reruns on that tab.
            BbsGovernanceSection.Rules -> BbsModerationApi.fetchRules(context, parentCateId)?.let { rulesDraft.value = it.rules }
            else -> {
                // Posts map to target type 1 and replies to 2, while reports pass null.
                val targetType = when (section.value) { BbsGovernanceSection.Posts -> 1; BbsGovernanceSection.Replies -> 2; else -> null }
                // Only the reports tab filters by the chosen status; the post and reply tabs
                // always ask for status 0. For example, the Posts tab requests status 0 with
                // target type 1.
                val status = if (section.value == BbsGovernanceSection.Reports) reportStatus.intValue else 0
                // A failed fetch leaves the current list in place.
                BbsModerationApi.fetchReports(context, parentCateId, status, targetType)?.let { reports.value = it.list }
            }
        }
        // Set even after a failed call, so the empty state can show rather than the screen waiting
        // forever.
        loaded.value = true
    }

    Column(Modifier.fillMaxSize()) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回") }
            Text("$categoryName · 版务", fontSize = 18.sp, fontWeight = FontWeight.Bold)
        }
        TabRow(selectedTabIndex = section.value.ordinal) {
            BbsGovernanceSection.values().forEach { s ->
                Tab(selected = section.value == s, onClick = { if (section.value != s) { reports.value = emptyList(); loaded.value = false; section.value = s } }, text = { Text(s.label) })
            }
        }
        when (section.value) {
            BbsGovernanceSection.Rules -> Column(Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(value = rulesDraft.value, onValueChange = { rulesDraft.value = it }, placeholder = { Text("输入版规") }, modifier = Modifier.fillMaxWidth().heightIn(min = 160.dp))
                // Disabled while saving. The action runs in the launched coroutine and is given
                // refreshToken, any change to which reloads the rules.
                Button(enabled = !isSavingRules.value, onClick = { scope.launch { SaveRulesAction(context, parentCateId, isSavingRules, rulesDraft, refreshToken)(this) } }) { Text("保存版规") }
            }
            else -> {
                if (section.value == BbsGovernanceSection.Reports) {
                    Row(Modifier.padding(horizontal = 12.dp, vertical = 6.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        bbsReportStatuses.forEach { (status, label) ->
                            GovernanceChoiceChip(label, reportStatus.intValue == status) { reportStatus.intValue = status }
                        }
                    }
                }
                val list = reports.value
                LazyColumn(Modifier.fillMaxSize()) {
                    // The empty state waits for the first load so it does not flash while loading.
                    if (list.isEmpty() && loaded.value) item(key = "empty") { BbsScreenUi.InlineEmptyState("暂无待处理内容") }
                    when (section.value) {
                        BbsGovernanceSection.Posts -> {
                            // Rows are keyed by reportId, which Compose requires to be unique
                            // within the list.
                            val row = PostActionItem8(list, currentRole, selectedPostActionTarget, selectedPostAction, postActionReason)
                            items(list.size, key = { list[it].reportId }) { row(this, it) }
                        }
                        BbsGovernanceSection.Replies -> {
                            val row = ReplyActionItem12(list, currentRole, selectedReplyActionTarget, selectedReplyAction, replyActionReason)
                            items(list.size, key = { list[it].reportId }) { row(this, it) }
                        }
                        else -> {
                            val row = ReportHandleItem4(list, selectedReportToHandle, selectedHandleStatus, handleResultText)
                            items(list.size, key = { list[it].reportId }) { row(this, it) }
                        }
                    }
                }
            }
        }
    }

    // The dialog is open exactly while a report is selected, and dismissing it clears the
    // selection.
    selectedReportToHandle.value?.let { report ->
        AlertDialog(
            onDismissRequest = { selectedReportToHandle.value = null },
            title = { Text("处理举报") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        // Only the two final outcomes are offered, so a report cannot be set back
                        // to pending here.
                        listOf(1 to "举报成立", 2 to "驳回举报").forEach { (status, label) ->
                            GovernanceChoiceChip(label, selectedHandleStatus.intValue == status) { selectedHandleStatus.intValue = status }
                        }
                    }
                    OutlinedTextField(value = handleResultText.value, onValueChange = { handleResultText.value = it }, placeholder = { Text("处理结果") })
                }
            },
            confirmButton = {
                TextButton(enabled = !isSubmittingAction.value, onClick = {
                    scope.launch { HandleReportAction(context, report, isSubmittingAction, selectedHandleStatus, handleResultText, reports, selectedReportToHandle, refreshToken)(this) }
                }) { Text("确定") }
            },
            dismissButton = { TextButton(onClick = { selectedReportToHandle.value = null }) { Text("取消") } }
        )
    }
    // Opens while a post target is set, but a target without a post shows no dialog. The title is
    // the label of the selected action, or empty if the key is not in bbsPostActions.
    selectedPostActionTarget.value?.let { report ->
        val post = report.targetPost
        if (post != null) ActionReasonDialog(
            title = bbsPostActions.firstOrNull { it.first == selectedPostAction.value }?.second.orEmpty(),
            reason = postActionReason,
            enabled = !isSubmittingAction.value,
            onDismiss = { selectedPostActionTarget.value = null }
        ) {
            scope.launch { PostModerationAction(context, post, isSubmittingAction, selectedPostAction, postActionReason, reports, selectedPostActionTarget, refreshToken)(this) }
        }
    }
    // Works the same way for replies, with the title taken from bbsReplyActions.
    selectedReplyActionTarget.value?.let { report ->
        val reply = report.targetReply
        if (reply != null) ActionReasonDialog(
            title = bbsReplyActions.firstOrNull { it.first == selectedReplyAction.value }?.second.orEmpty(),
            reason = replyActionReason,
            enabled = !isSubmittingAction.value,
            onDismiss = { selectedReplyActionTarget.value = null }
        ) {
            // replyActionSubmit is a suspend call made directly in the coroutine, whereas the
            // other submit actions are built and then invoked with the scope.
            scope.launch { replyActionSubmit(context, reply, isSubmittingAction, selectedReplyAction, replyActionReason, reports, selectedReplyActionTarget, refreshToken) }
        }
    }
}

@Composable
private fun ActionReasonDialog(title: String, reason: MutableState<String>, enabled: Boolean, onDismiss: () -> Unit, onConfirm: () -> Unit) {
    // Shared by the post and reply dialogs. The reason is optional and is cut to its first 255
    // characters on every edit, so a longer paste keeps only that much.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = { OutlinedTextField(value = reason.value, onValueChange = { reason.value = it.take(255) }, placeholder = { Text("操作原因（选填）") }) },
        confirmButton = { TextButton(enabled = enabled, onClick = onConfirm) { Text("确定") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("取消") } }
    )
}
