/*
 * Applies sync events newer than lastSyncEventId to the collected posts, then drops any post that
 * is uncollected, deleted or hidden.
 */
package com.example.hutaoappv1.ui.screens

import androidx.compose.runtime.MutableState

internal class BbsMyCollectsSync(
    private val lastSyncEventId: MutableState<Long>,
    private val posts: MutableState<List<MinePostItem>>,
) {
    suspend fun sync(list: List<BookCirclePostSyncEvent>) {
        val list = list
            .filter { it.id > lastSyncEventId.value }
        // Returning early leaves lastSyncEventId unchanged and avoids calling last() on an empty
        // list.
        if (list.isEmpty()) return
        list.forEach { event ->
            posts.value = posts.value.map { post -> applySyncEvent(post, event) }
            // Posts that are no longer collected, or were deleted or hidden, leave the list
            if (event.isCollected == false || event.isDeleted == true || event.isHidden == true) {
                posts.value = posts.value.filterNot { post -> post.postId == event.postId }
            }
        }
        // Treats the last filtered event as the newest, so events with ids 5 and 7 store 7.
        lastSyncEventId.value = list.last().id
    }
}
