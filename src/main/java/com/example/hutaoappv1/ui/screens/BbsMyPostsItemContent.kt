/*
 * Renders each lazy-list index as a post card from the captured items list, so every index must
 * stay within that list. Card clicks and delete requests are wrapped in remembered handlers, and
 * the delete handler is given the shared deleteTarget state.
 */
package com.example.hutaoappv1.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class BbsMyPostsItemContent(
    private val items: List<MinePostItem>,
    private val onNavigateToPostDetail: (postId: Long) -> Unit,
    private val deleteTarget: MutableState<MinePostItem?>
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        itemScope: LazyItemScope,
        index: Int
    ) {
        val item = items[index]
        // Picks the first non-blank value from last edit, update and create time.
        val timeLabel = item.lastEditTime.ifBlank {
            item.updateTime.ifBlank { item.createTime }
        }

        MinePostCard(
            item = item,
            timeText = (if (item.lastEditTime.isNotBlank()) "最近编辑 " else "更新时间 ") + timeLabel,
            onClick = remember(item, onNavigateToPostDetail) { BbsMyPostsOpenAction(item, onNavigateToPostDetail) },
            actionText = if (item.status == 1) "删除" else null,
            onActionClick = remember(item) { BbsMyPostsDeleteAction(item, deleteTarget) }
        )
    }
}
