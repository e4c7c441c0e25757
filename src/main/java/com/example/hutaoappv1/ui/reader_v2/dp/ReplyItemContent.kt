/*
 * Renders one reply row in a lazy list by casting the item at the index to DpItem, working out
 * which name it answers, and passing a remembered select action to DpReplyChildItem.
 */
package com.example.hutaoappv1.ui.reader_v2.dp

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color

internal class ReplyItemContent(
    private val items: List<Any>,
    private val target: DpItem,
    private val vm: DpViewModel,
    private val textColor: Color,
    private val subTextColor: Color,
    private val bgColor: Color,
    private val onOpenUserProfile: (Long) -> Unit
) {

    @Composable
    operator fun invoke(
        it: LazyItemScope,
        index: Int
    ) {
        val dp = items[index] as DpItem
        // Only replies to another reply show the name they answer; direct replies to the target get null
        val replyToName = if (dp.parentId != null && dp.parentId != target.dpId) {
            // Looks up the parent in vm.replies and falls back to the target's nickname when that
            // parent is not in the list.
            vm.replies.firstOrNull { it.dpId == dp.parentId }?.nickname ?: target.nickname
        } else null
        DpReplyChildItem(
            dp = dp,
            textColor = textColor,
            subTextColor = subTextColor,
            bgColor = bgColor,
            vm = vm,
            onSelect = remember(vm, dp) { SelectReplyChildAction(vm, dp) },
            replyToName = replyToName,
            onOpenUserProfile = onOpenUserProfile
        )
    }
}
