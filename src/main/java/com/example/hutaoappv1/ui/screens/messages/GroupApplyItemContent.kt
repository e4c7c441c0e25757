/*
 * Renders one row of a group join-application list. It picks the item at the given index, builds
 * accept and reject actions bound to that item and the shared screen state, and passes them to
 * GroupApplyRow. The constructor holds the list and the mutable states that those actions update,
 * so one instance can be invoked for any index of the list.
 */
package com.example.hutaoappv1.ui.screens.messages

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.example.hutaoappv1.im.repository.ImGroupApplyItem
import com.example.hutaoappv1.im.repository.ImRepository
import kotlinx.coroutines.CoroutineScope

class GroupApplyItemContent(
    private val items: List<ImGroupApplyItem>,
    private val coroutineScope: CoroutineScope,
    private val repository: ImRepository,
    private val operationHint: MutableState<String?>,
    private val groupId: String,
    private val loading: MutableState<Boolean>,
    private val showAll: MutableState<Boolean>,
    private val itemsState: MutableState<List<ImGroupApplyItem>>,
    private val pendingCount: MutableState<Int>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        // Indexes the list passed at construction, not itemsState, so i must lie within the bounds
        // of items.
        val item = items[i]
        // Keyed on every captured value, so the action is rebuilt when the item or any shared
        // state object changes, and is reused across recompositions otherwise.
        val onAccept = remember(
            coroutineScope, repository, item, operationHint, groupId,
            loading, showAll, itemsState, pendingCount
        ) {
            GroupApplyAcceptAction(
                coroutineScope = coroutineScope,
                repository = repository,
                item = item,
                groupId = groupId,
                operationHint = operationHint,
                loading = loading,
                showAll = showAll,
                items = itemsState,
                pendingCount = pendingCount
            )
        }
        // Built the same way as onAccept, with the same set of keys.
        val onReject = remember(
            coroutineScope, repository, item, operationHint, loading,
            groupId, showAll, itemsState, pendingCount
        ) {
            GroupApplyRejectAction(
                coroutineScope = coroutineScope,
                repository = repository,
                item = item,
                operationHint = operationHint,
                groupId = groupId,
                loading = loading,
                showAll = showAll,
                items = itemsState,
                pendingCount = pendingCount
            )
        }
        GroupApplyRow(
            item = item,
            onAccept = onAccept,
            onReject = onReject
        )
    }
}
