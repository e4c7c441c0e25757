/*
 * Renders the friend request row at a given list index, builds its accept and reject handlers and
 * passes them with the item to FriendApplyRow.
 */
package com.example.hutaoappv1.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.example.hutaoappv1.im.repository.ImRepository
import kotlinx.coroutines.CoroutineScope

class FriendApplyItemContent(
    private val items: List<Any?>,
    private val coroutineScope: CoroutineScope,
    private val repository: ImRepository
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The cast throws ClassCastException if the entry at this index is not a
        // FriendApplyRowItem.
        val item = items[index] as FriendApplyRowItem
        // Keyed on scope, repository and item, remember keeps the same handler across
        // recompositions and makes a new one only when one of these changes.
        val onAccept = remember(coroutineScope, repository, item) {
            FriendApplyAcceptClick(coroutineScope, repository, item)
        }
        val onReject = remember(coroutineScope, repository, item) {
            FriendApplyRejectClick(coroutineScope, repository, item)
        }
        FriendApplyRow(item, onAccept, onReject)
    }
}
