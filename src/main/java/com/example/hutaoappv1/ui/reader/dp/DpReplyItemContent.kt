/*
 * Renders one reply row in a lazy list. It works out an optional reply-to nickname and passes it
 * to DpReplyChildItem, together with a callback that selects this reply in the view model.
 */
package com.example.hutaoappv1.ui.reader.dp

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

@Composable
fun LazyItemScope.DpReplyItemContent(
    item: DpItem,
    textColor: Color,
    subTextColor: Color,
    bgColor: Color,
    target: DpItem,
    vm: DpViewModel
) {
    // Show the parent's nickname only for replies to another reply, falling back to the target's
    val pid = item.parentId
    // A null parentId, or one equal to target.dpId, yields null, so direct replies to the target
    // show no label.
    val parentNick = if (pid != null && pid != target.dpId) {
        val idx = vm.replies.indexOfFirst { it.dpId == pid }
        // indexOfFirst returns -1 when the parent is not among the loaded replies.
        if (idx >= 0) vm.replies[idx].nickname ?: target.nickname else target.nickname
    } else null
    DpReplyChildItem(
        item = item,
        textColor = textColor,
        subTextColor = subTextColor,
        bgColor = bgColor,
        vm = vm,
        onReply = { vm.selectReplyChild(item) },
        replyToNickname = parentNick
    )
}
