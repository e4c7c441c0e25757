/*
 * Builds the chapter comment list as LazyColumn items and the reply sheet that opens over it, both
 * reading and mutating one shared CommentViewModel. commentSectionItems emits a title, the comment
 * rows and a load-more row. Tapping a row's reply count calls openReplies, and CommentReplySheet
 * appears once replyTarget is set. ReplyChildItem and the sheet reuse the private CommentRow,
 * whose inReplyList flag tells the view model whether a like or delete applies to the top-level
 * list or to the reply list. Every action reports its outcome through a callback that shows the
 * returned message as a Toast.
 */
package com.example.hutaoappv1.ui.reader_v3.comment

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
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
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

/**
 * The chapter comments as LazyColumn items: an optional title, one row per comment (like, replies,
 * delete own, report) and a load-more row while pages remain.
 */
fun LazyListScope.commentSectionItems(
    vm: CommentViewModel,
    textColor: Color,
    dimColor: Color,
    bgColor: Color,
    horizontalPadding: Float = 0f,
    showTitle: Boolean = true,
    onReply: (String) -> Unit = {}
) {
    // The title shows the count only when totalComments is positive, so zero or a negative count
    // prints the bare label.
    if (showTitle) {
        item(key = "__comment_title__") {
            Text(
                text = if (vm.totalComments > 0) "评论 ${vm.totalComments}" else "评论",
                modifier = Modifier.padding(horizontal = horizontalPadding.dp, vertical = 10.dp),
                color = textColor, fontSize = 16.sp, fontWeight = FontWeight.Bold
            )
        }
    }
    // With an empty list the box shows a spinner while isLoading and the empty text otherwise. The
    // early return also skips the load-more row, so an empty first page offers no way to fetch
    // later pages.
    if (vm.comments.isEmpty()) {
        item(key = "__comment_empty__") {
            Box(Modifier.fillMaxWidth().padding(vertical = 32.dp), contentAlignment = Alignment.Center) {
                if (vm.isLoading) CircularProgressIndicator(color = dimColor)
                else Text("暂无评论，快来抢沙发", color = dimColor, fontSize = 14.sp)
            }
        }
        return
    }
    // Keys come from commentId, so ids must be unique within vm.comments because LazyColumn
    // rejects duplicate keys. Stable keys keep each row's report-dialog state attached to its
    // comment when the list changes.
    items(vm.comments, key = { it.commentId }) { c ->
        CommentRow(
            item = c, textColor = textColor, subTextColor = dimColor, bgColor = bgColor, vm = vm,
            inReplyList = false, parentNick = null,
            modifier = Modifier.padding(horizontal = horizontalPadding.dp),
            onReplies = {
                vm.openReplies(c)
                onReply(c.nickname)
            }
        )
    }
    // The load-more row shows only while pages remain. For example, at currentPage 1 of totalPages
    // 3 it is shown, and at 3 of 3 it is gone. During isLoadingMore the clickable text is replaced
    // by a spinner, so loadComments cannot be tapped again mid-load.
    if (vm.currentPage < vm.totalPages) {
        item(key = "__comment_more__") {
            Box(Modifier.fillMaxWidth().padding(vertical = 12.dp), contentAlignment = Alignment.Center) {
                if (vm.isLoadingMore) CircularProgressIndicator(color = dimColor)
                else Text("加载更多", modifier = Modifier.clickable { vm.loadComments() }, color = dimColor, fontSize = 13.sp)
            }
        }
    }
}

/** One reply in the reply sheet; a tap makes it the reply's target ([onClick]). */
@Composable
fun ReplyChildItem(
    item: CommentItem,
    textColor: Color,
    subTextColor: Color,
    bgColor: Color,
    vm: CommentViewModel,
    onClick: () -> Unit,
    parentNick: String?,
    onOpenUserProfile: (Int?) -> Unit = {}
) {
    // inReplyList = true makes likes and deletes from this row act on the reply list rather than
    // the top-level comments.
    CommentRow(item, textColor, subTextColor, bgColor, vm, inReplyList = true, parentNick = parentNick, onClick = onClick, onOpenUserProfile = onOpenUserProfile)
}

/**
 * Shared row for both lists. onReplies being null hides the reply-count link, which is how rows
 * inside the reply sheet leave it out.
 */
@Composable
private fun CommentRow(
    item: CommentItem,
    textColor: Color,
    subTextColor: Color,
    bgColor: Color,
    vm: CommentViewModel,
    inReplyList: Boolean,
    parentNick: String?,
    modifier: Modifier = Modifier,
    onReplies: (() -> Unit)? = null,
    onClick: () -> Unit = {},
    onOpenUserProfile: (Int?) -> Unit = {}
) {
    // The context is captured here because the Toast callbacks run later, outside composition.
    val context = LocalContext.current
    // Each row holds its own dialog flag, so opening a report on one comment never affects another
    // row.
    var showReport by remember { mutableStateOf(false) }
    // background and clickable come before padding, so the colour and the tap target cover the
    // padded area too.
    Column(modifier.fillMaxWidth().background(bgColor).clickable(onClick = onClick).padding(vertical = 10.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // A blank nickname falls back to "用户" plus the uid. toIntOrNull turns a non-numeric
            // uid into null, so the profile callback must accept null.
            Text(item.nickname.ifBlank { "用户${item.uid}" }, modifier = Modifier.clickable { onOpenUserProfile(item.uid.toIntOrNull()) }, color = subTextColor, fontSize = 13.sp, fontWeight = FontWeight.Medium)
            Spacer(Modifier.width(8.dp))
            Text(item.createtime, color = subTextColor.copy(alpha = 0.7f), fontSize = 11.sp)
        }
        Spacer(Modifier.height(4.dp))
        // When a parent nickname is given, the content is prefixed so the text reads as a reply to
        // that person.
        Text(if (parentNick != null) "回复 $parentNick：${item.content}" else item.content, color = textColor, fontSize = 15.sp)
        Spacer(Modifier.height(6.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
            // The label joins the state word and the count; for example, isLiked with likes 5
            // shows "已赞 5" in red.
            Text(
                text = (if (item.isLiked) "已赞 " else "赞 ") + item.likes,
                modifier = Modifier.clickable { vm.toggleLike(item, inReplyList) },
                color = if (item.isLiked) Color(0xFFE74C3C) else subTextColor, fontSize = 12.sp
            )
            if (onReplies != null) {
                Text("回复 ${item.replys}", modifier = Modifier.clickable(onClick = onReplies), color = subTextColor, fontSize = 12.sp)
            }
            // Own comments get delete and everyone else's get report, so a row never shows both.
            if (item.isOwn) {
                Text("删除", modifier = Modifier.clickable {
                    // The success flag is ignored, so the view model's message is toasted on both
                    // success and failure.
                    vm.deleteComment(item, inReplyList) { _, msg -> Toast.makeText(context, msg, Toast.LENGTH_SHORT).show() }
                }, color = subTextColor, fontSize = 12.sp)
            } else {
                Text("举报", modifier = Modifier.clickable { showReport = true }, color = subTextColor, fontSize = 12.sp)
            }
        }
    }
    // The divider sits outside the Column, so it lies below the row's background and tap area.
    HorizontalDivider(thickness = 0.5.dp, color = textColor.copy(alpha = 0.06f))
    if (showReport) {
        // The empty confirmButton means picking a report type is the only way to submit;
        // cancelling just closes the dialog.
        AlertDialog(
            onDismissRequest = { showReport = false },
            confirmButton = {},
            dismissButton = { TextButton(onClick = { showReport = false }) { Text("取消") } },
            title = { Text("举报评论") },
            text = {
                Column {
                    ReportType.ALL.forEach { type ->
                        Text(type.label, modifier = Modifier.fillMaxWidth().clickable {
                            // The dialog closes before the request goes out, so the result arrives
                            // as a Toast after it is gone.
                            showReport = false
                            vm.reportComment(item.commentId, type.id) { _, msg -> Toast.makeText(context, msg, Toast.LENGTH_SHORT).show() }
                        }.padding(vertical = 10.dp), fontSize = 15.sp)
                    }
                }
            }
        )
    }
}

/** The replies of [CommentViewModel.replyTarget] ("楼中楼"), with an input that replies to it or to a picked reply. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CommentReplySheet(
    commentVm: CommentViewModel,
    textColor: Color,
    secondaryTextColor: Color,
    bgColor: Color
) {
    // Nothing is composed while there is no reply target.
    val target = commentVm.replyTarget ?: return
    val context = LocalContext.current
    // The draft is keyed on the target's commentId, so opening another comment's replies starts
    // with an empty input.
    var input by remember(target.commentId) { mutableStateOf("") }
    // The per-index content is built once per composition and then invoked for each reply index in
    // the LazyColumn below.
    val content = ReplyItemContent(commentVm.replies, target, commentVm, textColor, secondaryTextColor, bgColor) {}
    ModalBottomSheet(
        onDismissRequest = { commentVm.closeReplies() },
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = bgColor
    ) {
        Column(Modifier.fillMaxWidth().fillMaxHeight(0.85f).padding(horizontal = 16.dp)) {
            Text("${target.replys}条回复", color = textColor, fontSize = 16.sp, fontWeight = FontWeight.Bold)
            // Tapping the target row clears the chosen reply, which sends the next reply to the
            // target itself.
            CommentRow(target, textColor, secondaryTextColor, bgColor, commentVm, inReplyList = false, parentNick = null, onClick = { commentVm.selectReplyChild(null) })
            LazyColumn(Modifier.weight(1f)) {
                // Replies are emitted by index without keys, so items are matched by position when
                // the list changes.
                items(commentVm.replies.size) { i -> with(content) { invoke(i) } }
                if (commentVm.replyPage < commentVm.replyTotalPages) {
                    item { Text("加载更多", modifier = Modifier.clickable { commentVm.loadReplies() }.padding(12.dp), color = secondaryTextColor, fontSize = 13.sp) }
                }
            }
            Row(Modifier.fillMaxWidth().imePadding().padding(vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                // A reply picked in the list takes priority over the target. For example, after
                // tapping a reply by "A", the placeholder reads "回复 A" and the submission goes to
                // A's commentId.
                val to = commentVm.replyToChild ?: target
                ExpandableReaderInputField(
                    value = input,
                    onValueChange = { input = it },
                    placeholder = "回复 ${to.nickname}",
                    textColor = textColor,
                    placeholderColor = secondaryTextColor,
                    cursorColor = Color(0xFFE74C3C),
                    backgroundColor = textColor.copy(alpha = 0.06f),
                    modifier = Modifier.weight(1f)
                )
                // Send is enabled only for non-blank input while no submit is running. The input
                // is cleared only when ok is true, so a failed send keeps the draft.
                TextButton(enabled = input.isNotBlank() && !commentVm.isSubmitting, onClick = {
                    commentVm.submitComment(input, to.commentId) { ok, msg ->
                        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
                        if (ok) input = ""
                    }
                }) { Text("发送") }
            }
        }
    }
}
