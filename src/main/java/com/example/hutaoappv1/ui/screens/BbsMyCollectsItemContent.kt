/*
 * Renders the post at one list index as a MinePostCard and wires up two handlers: one opens the
 * post's detail page, the other un-collects the post. Each handler is a remembered object that is
 * rebuilt only when its keys change. The un-collect handler writes its result back into the shared
 * posts state.
 */
package com.example.hutaoappv1.ui.screens

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope

internal class BbsMyCollectsItemContent(
    private val items: List<MinePostItem>,
    private val onNavigateToPostDetail: (Long) -> Unit,
    private val scope: CoroutineScope,
    private val context: Context,
    private val posts: MutableState<List<MinePostItem>>
) {
    @Composable
    fun invoke(itemScope: LazyItemScope, index: Int) {
        val item = items[index]
        val onOpen = remember(item, onNavigateToPostDetail) {
            BbsMyCollectsPostClick(item = item, onNavigateToPostDetail = onNavigateToPostDetail)
        }
        // This handler is keyed on scope, context and item, so a different item at this index gets
        // a new launcher.
        val onCollect = remember(scope, context, item) { CollectToggleLauncher(scope, context, item, posts) }
        // actionText is null for items not marked collected, and timeText puts a fixed label in
        // front of collectTime.
        MinePostCard(
            item,
            timeText = "收藏于 " + item.collectTime,
            onClick = onOpen,
            actionText = if (item.isCollected) "取消收藏" else null,
            onActionClick = onCollect
        )
    }
}
