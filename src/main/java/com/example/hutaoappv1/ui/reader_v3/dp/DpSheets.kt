/*
 * Draws the per-paragraph comment ("dp") sheet and its reply sheet, driven entirely by one
 * DpViewModel. DpSheet renders only while isSheetOpen. It lists the paragraph's dps with sort
 * tabs, pagination and an input, and it composes DpReplySheet, which shows up once openReplies
 * sets a replyTarget. Rows go through the private DpRow, whose inReplyList flag tells the view
 * model which list a like or delete touches. Both sheets share DpInput, and their send actions
 * clear the draft only when the view model reports success.
 */
package com.example.hutaoappv1.ui.reader_v3.dp

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.hutaoappv1.ui.reader_v3.ExpandableReaderInputField

/** One paragraph comment of the dp sheet ([parent]), with [reply] shown under it when given. */
@Composable
fun DpGroupItem(
    parent: DpItem,
    reply: DpItem?,
    textColor: Color,
    subTextColor: Color,
    bgColor: Color,
    vm: DpViewModel,
    onOpenUserProfile: (String) -> Unit = {}
) {
    // The parent row carries the reply link, and the optional reply below it is indented and has
    // none. The divider closes the whole group.
    Column(Modifier.fillMaxWidth().background(bgColor)) {
        // The reply link opens the reply sheet for this parent; DpReplySheet reuses this same item
        // for its header.
        DpRow(parent, textColor, subTextColor, vm, inReplyList = false, parentNick = null, onOpenUserProfile = onOpenUserProfile, onReplies = { vm.openReplies(parent) })
        if (reply != null) {
            Box(Modifier.padding(start = 24.dp)) {
                // The parent's nickname is passed so the nested reply is shown as answering it.
                DpRow(reply, textColor, subTextColor, vm, inReplyList = true, parentNick = parent.nickname, onOpenUserProfile = onOpenUserProfile)
            }
        }
        HorizontalDivider(thickness = 0.5.dp, color = textColor.copy(alpha = 0.06f))
    }
}

/** One reply in the dp reply sheet; a tap makes it the reply's target ([onClick]). */
@Composable
fun DpReplyChildItem(
    item: DpItem,
    textColor: Color,
    subTextColor: Color,
    bgColor: Color,
    vm: DpViewModel,
    onClick: () -> Unit,
    parentNick: String?,
    onOpenUserProfile: (String) -> Unit = {}
) {
    // The whole column, divider included, is the tap target that picks this reply as the one to
    // answer.
    Column(Modifier.fillMaxWidth().background(bgColor).clickable(onClick = onClick)) {
        DpRow(item, textColor, subTextColor, vm, inReplyList = true, parentNick = parentNick, onOpenUserProfile = onOpenUserProfile)
        HorizontalDivider(thickness = 0.5.dp, color = textColor.copy(alpha = 0.06f))
    }
}

/**
 * Unlike the chapter comment row, this row has no report action, and the uid is passed to the
 * profile callback as the raw string.
 */
@Composable
private fun DpRow(
    item: DpItem,
    textColor: Color,
    subTextColor: Color,
    vm: DpViewModel,
    inReplyList: Boolean,
    parentNick: String?,
    onOpenUserProfile: (String) -> Unit,
    onReplies: (() -> Unit)? = null
) {
    val context = LocalContext.current
    Column(Modifier.fillMaxWidth().padding(vertical = 10.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // A blank nickname falls back to "用户" plus the uid.
            Text(item.nickname.ifBlank { "用户${item.uid}" }, modifier = Modifier.clickable { onOpenUserProfile(item.uid) }, color = subTextColor, fontSize = 13.sp, fontWeight = FontWeight.Medium)
            Spacer(Modifier.width(8.dp))
            Text(item.createtime, color = subTextColor.copy(alpha = 0.7f), fontSize = 11.sp)
        }
        Spacer(Modifier.height(4.dp))
        Text(if (parentNick != null) "回复 $parentNick：${item.content}" else item.content, color = textColor, fontSize = 15.sp)
        Spacer(Modifier.height(6.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
            // The label joins the state word and the like count, and turns red when liked.
            Text(
                text = (if (item.isLiked) "已赞 " else "赞 ") + item.likes,
                modifier = Modifier.clickable { vm.toggleLike(item, inReplyList) },
                color = if (item.isLiked) Color(0xFFE74C3C) else subTextColor, fontSize = 12.sp
            )
            if (onReplies != null) Text("回复 ${item.replys}", modifier = Modifier.clickable(onClick = onReplies), color = subTextColor, fontSize = 12.sp)
            // Only own dps get a delete action. The callback toasts the returned message whatever
            // the outcome.
            if (item.isOwn) {
                Text("删除", modifier = Modifier.clickable {
                    vm.deleteDp(item, inReplyList) { _, msg -> Toast.makeText(context, msg, Toast.LENGTH_SHORT).show() }
                }, color = subTextColor, fontSize = 12.sp)
            }
        }
    }
}

/** The comments of the paragraph [DpViewModel.currentDpIdx] ("吐槽"), shown while [DpViewModel.isSheetOpen]. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DpSheet(
    vm: DpViewModel,
    textColor: Color,
    subTextColor: Color,
    bgColor: Color,
    onOpenUserProfile: (String) -> Unit = {}
) {
    // The early return also skips DpReplySheet below, so the reply sheet can only appear while
    // this sheet is open.
    if (!vm.isSheetOpen) return
    val context = LocalContext.current
    // The draft is keyed on currentDpIdx, so switching to another paragraph clears unsent text.
    var input by remember(vm.currentDpIdx) { mutableStateOf("") }
    ModalBottomSheet(
        onDismissRequest = { vm.closeDpSheet() },
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = bgColor
    ) {
        Column(Modifier.fillMaxWidth().fillMaxHeight(0.8f).padding(horizontal = 16.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("段评 ${vm.totalDps}", color = textColor, fontSize = 16.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                // The sort ids are 0, 1 and 2 for these three tabs, and the tab equal to
                // vm.sortType is shown in red.
                listOf("综合" to 0, "最新" to 1, "最热" to 2).forEach { (name, sort) ->
                    Text(name, modifier = Modifier.clickable { vm.changeSortType(sort) }.padding(6.dp),
                        color = if (vm.sortType == sort) Color(0xFFE74C3C) else subTextColor, fontSize = 13.sp)
                }
            }
            LazyColumn(Modifier.weight(1f)) {
                // When the list is empty, the placeholder item is added while the items call below
                // emits nothing. The load-more row can still appear if pages remain.
                if (vm.dps.isEmpty()) {
                    item {
                        Box(Modifier.fillMaxWidth().padding(vertical = 32.dp), contentAlignment = Alignment.Center) {
                            if (vm.isLoading) CircularProgressIndicator(color = subTextColor)
                            else Text("这一段还没有段评", color = subTextColor, fontSize = 14.sp)
                        }
                    }
                }
                // Every dp is paired with a null reply, so the main list shows parents without an
                // attached reply.
                val groups = vm.dps.map { it to null }
                // Keys are dpId values, which must be unique within vm.dps for LazyColumn.
                items(groups.size, key = { groups[it].first.dpId }, itemContent = DpSheetItemContent(groups, textColor, subTextColor, bgColor, vm, onOpenUserProfile))
                if (vm.currentPage < vm.totalPages) {
                    // Reaching the end of the list loads the next page
                    item {
                        // Keying the effect on currentPage restarts it each time a page arrives,
                        // while the row stays composed. The text below is a manual trigger for the
                        // same load.
                        LaunchedEffect(vm.currentPage, block = DpSheetLoadDps(vm))
                        Text("加载更多", modifier = Modifier.clickable { vm.loadDps() }.padding(12.dp), color = subTextColor, fontSize = 13.sp)
                    }
                }
            }
            // submitDp is called here without a target id, whereas the reply sheet passes one.
            DpInput(input, { input = it }, "写段评…", textColor, subTextColor, vm.isSubmitting) {
                vm.submitDp(input) { ok, msg ->
                    Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
                    if (ok) input = ""
                }
            }
        }
    }
    // The reply sheet is composed alongside the main sheet, not inside it, and it decides on its
    // own whether to show from replyTarget.
    DpReplySheet(vm, textColor, subTextColor, bgColor, onOpenUserProfile)
}

/** The replies of [DpViewModel.replyTarget], with an input that replies to it or to a picked reply. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DpReplySheet(
    vm: DpViewModel,
    textColor: Color,
    subTextColor: Color,
    bgColor: Color,
    onOpenUserProfile: (String) -> Unit = {}
) {
    val target = vm.replyTarget ?: return
    val context = LocalContext.current
    // The draft is keyed on the target's dpId. Picking a different reply inside the same sheet
    // keeps the typed text.
    var input by remember(target.dpId) { mutableStateOf("") }
    ModalBottomSheet(
        onDismissRequest = { vm.closeReplies() },
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = bgColor
    ) {
        Column(Modifier.fillMaxWidth().fillMaxHeight(0.8f).padding(horizontal = 16.dp)) {
            // The target is shown as a group with no nested reply, so it appears exactly as it
            // does in the main list.
            DpGroupItem(target, null, textColor, subTextColor, bgColor, vm, onOpenUserProfile)
            LazyColumn(Modifier.weight(1f)) {
                // Keys come from each reply's dpId, so reply ids must be unique within vm.replies.
                items(vm.replies.size, key = { vm.replies[it].dpId }, itemContent = DpReplyItemContent(vm.replies, target, vm, textColor, subTextColor, bgColor, onOpenUserProfile))
                if (vm.replyPage < vm.replyTotalPages) {
                    item {
                        // Keyed on replyPage, the effect runs once for each new page while the
                        // load-more row is composed.
                        LaunchedEffect(vm.replyPage, block = DpReplySheetLoadReplies(vm))
                        Text("加载更多", modifier = Modifier.clickable { vm.loadReplies() }.padding(12.dp), color = subTextColor, fontSize = 13.sp)
                    }
                }
            }
            // A picked reply takes priority over the target for both the placeholder and the dpId
            // sent with the reply.
            val to = vm.replyToChild ?: target
            DpInput(input, { input = it }, "回复 ${to.nickname}", textColor, subTextColor, vm.isSubmitting) {
                vm.submitDp(input, to.dpId) { ok, msg ->
                    Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
                    if (ok) input = ""
                }
            }
        }
    }
}

/**
 * The input row shared by both sheets. imePadding lifts it above the soft keyboard.
 */
@Composable
private fun DpInput(value: String, onValueChange: (String) -> Unit, placeholder: String, textColor: Color, subTextColor: Color, submitting: Boolean, onSend: () -> Unit) {
    Row(Modifier.fillMaxWidth().imePadding().padding(vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        ExpandableReaderInputField(
            value = value,
            onValueChange = onValueChange,
            placeholder = placeholder,
            textColor = textColor,
            placeholderColor = subTextColor,
            cursorColor = Color(0xFFE74C3C),
            backgroundColor = textColor.copy(alpha = 0.06f),
            modifier = Modifier.weight(1f)
        )
        // Send is disabled for blank text and while a submit is running, which blocks double
        // submissions from repeated taps.
        TextButton(enabled = value.isNotBlank() && !submitting, onClick = onSend) { Text("发送") }
    }
}
