/*
 * Applies post update events to the post list, skips events that were already handled, and records
 * the last handled event id.
 */
package com.example.hutaoappv1.ui.screens

import androidx.compose.runtime.MutableState

internal class BookCirclePostSyncHandler(
    private val lastSyncEventIdState: MutableState<Long>,
    private val postsState: MutableState<List<BbsPostItem>>,
) : (List<BookCirclePostSyncEvent>) -> Unit {
    override fun invoke(events: List<BookCirclePostSyncEvent>) {
        val lastProcessedId = lastSyncEventIdState.value
        // Example: with lastProcessedId 5 and event ids 4, 6, 7, only 6 and 7 are applied. Each is
        // applied to the list left by the one before, and 7 is stored.
        val unprocessed = events.filter { it.id > lastProcessedId }
        if (unprocessed.isEmpty()) return
        unprocessed.forEach { event ->
            val patched = postsState.value
                .map { post -> applySyncEvent(post, event) }
                .filterNot { patched ->
                    (event.isDeleted == true || event.isHidden == true) && patched.postId == event.postId
                }
            postsState.value = patched
        }
        lastSyncEventIdState.value = unprocessed.last().id
    }
}
