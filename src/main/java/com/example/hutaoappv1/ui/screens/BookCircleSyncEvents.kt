package com.example.hutaoappv1.ui.screens

import androidx.compose.runtime.MutableState

internal suspend fun applySyncEventsToPosts(
    events: List<BookCirclePostSyncEvent>,
    lastSyncEventId: MutableState<Long>,
    posts: MutableState<List<BookBbsPostItem>>
) {
    // Only events with an id above the last applied one are used, so replaying a batch skips what
    // was already applied.
    val pending = events.filter { it.id > lastSyncEventId.value }
    if (pending.isEmpty()) return

    // Events are applied one at a time in list order.
    pending.forEach { event ->
        // Apply the event to every post, then drop the post it deleted or hid
        posts.value = posts.value
            .map { applySyncEvent(it, event) }
            .filterNot { it.postId == event.postId && (event.isDeleted == true || event.isHidden == true) }
    }
    // Stores the id of the last pending event in list order; with lastSyncEventId 5 and ids 4, 6,
    // 7, it applies 6 and 7, then stores 7.
    lastSyncEventId.value = pending.last().id
}
