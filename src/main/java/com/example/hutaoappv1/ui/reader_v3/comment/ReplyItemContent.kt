/*
 * Draws the reply row at a given list index, labelling whom it answers and selecting it on click.
 */
package com.example.hutaoappv1.ui.reader_v3.comment

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color

/** replyItems, itemContent */
internal class ReplyItemContent(
    private val items: List<CommentItem>,
    private val target: CommentItem,
    private val vm: CommentViewModel,
    private val textColor: Color,
    private val subTextColor: Color,
    private val bgColor: Color,
    private val onOpenUserProfile: (userId: Int?) -> Unit
) {
    @Composable
    operator fun LazyItemScope.invoke(i: Int) {
        val item = items[i]
        // Null for no parentId or a direct reply to the target; else the parent's nickname from
        // vm.replies, or the target's if none matches.
        val parentNick = if (item.parentId != null && item.parentId != target.commentId) {
            vm.replies.find { it.commentId == item.parentId }?.nickname ?: target.nickname
        } else null
        // Remembered per vm and item, so recompositions reuse the same lambda.
        val onClick = remember(vm, item) { { vm.selectReplyChild(item) } }
        ReplyChildItem(item, textColor, subTextColor, bgColor, vm, onClick, parentNick, onOpenUserProfile)
    }
}
