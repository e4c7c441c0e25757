/*
 * Applies unseen post sync events, in list order, to the shared post list: each event updates
 * matching posts and removes any post it marks as deleted or hidden.
 */
package com.example.hutaoappv1.ui.screens

import androidx.compose.runtime.MutableState

internal fun applyBookCircleSyncEvents(
    events: List<BookCirclePostSyncEvent>,
    lastSyncEventId: MutableState<Long>,
    allPosts: MutableState<List<BbsPostItem>>
) {
    val newEvents = events
        .filter { it.id > lastSyncEventId.value }
    if (newEvents.isEmpty()) return

    for (event in newEvents) {
        allPosts.value = allPosts.value
            .map { post -> applySyncEvent(post, event) }
            .filterNot { post ->
                post.postId == event.postId &&
                    (event.isDeleted == true || event.isHidden == true)
            }
    }
    // Stores the id of the last new event, so events are expected to be sorted by ascending id.
    lastSyncEventId.value = newEvents.last().id
}
