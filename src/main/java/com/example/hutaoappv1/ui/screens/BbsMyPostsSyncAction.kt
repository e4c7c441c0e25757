/*
 * Folds post sync events into the shared list and moves a cutoff id forward, so events at or below
 * it are skipped on later calls.
 */
package com.example.hutaoappv1.ui.screens

import androidx.compose.runtime.MutableState

internal class BbsMyPostsSyncAction(
    private val lastSyncEventId: MutableState<Long>,
    private val posts: MutableState<List<MinePostItem>>
) {
    // Applies only events newer than the last one handled.
    suspend operator fun invoke(syncEvents: List<BookCirclePostSyncEvent>) {
        val unseen = syncEvents
            .filter { it.id > lastSyncEventId.value }
        if (unseen.isEmpty()) return

        // Each event is mapped over the whole list in turn, so later events work on the results of
        // earlier ones.
        unseen.forEach { event ->
            posts.value = posts.value.map { item -> applySyncEvent(item, event) }
        }
        // The new cutoff is the id of the last unseen event in list order.
        lastSyncEventId.value = unseen.last().id
    }
}
