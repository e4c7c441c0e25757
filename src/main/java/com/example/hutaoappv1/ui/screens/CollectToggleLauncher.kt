/*
 * Runs a coroutine that asks toggleMineCollect to change the post's collect state. When the call
 * returns a result, the returned collect count and flag are passed to BookCirclePostSyncStore, and
 * the post is then removed from the shared list.
 */
package com.example.hutaoappv1.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Un-collects the post and drops it from the list.
internal class CollectToggleLauncher(
    private val scope: CoroutineScope,
    private val context: Context,
    private val item: MinePostItem,
    private val posts: MutableState<List<MinePostItem>>
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            val result = toggleMineCollect(context, item.postId, false)
            // A null result leaves the list unchanged and emits nothing.
            result?.let {
                BookCirclePostSyncStore.emit(
                    postId = item.postId,
                    collectCount = it.collectCount,
                    isCollected = it.isCollected
                )
                // Every entry with this postId is removed, duplicates included.
                posts.value = posts.value.filterNot { p -> p.postId == item.postId }
            }
        }
    }
}
