/*
 * Renders one group join application row and builds its accept and reject handlers. Each handler
 * launches on the given scope and sends the application id with an action string to the
 * repository. It then writes a success or failure message into the shared hint state. On success
 * it calls groupApplyScreenRefresh with the loading, show-all, list and pending-count states.
 */
package com.example.hutaoappv1.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.example.hutaoappv1.im.repository.ImGroupApplyItem
import com.example.hutaoappv1.im.repository.ImRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * 群申请项内容组合函数 - 本地函数参数，传递给 LazyListScope.items
 */
@Composable
fun LazyItemScope.GroupApplyItemContent(
    index: Int,
    coroutineScope: CoroutineScope,
    repository: ImRepository,
    items: List<ImGroupApplyItem>,
    operationHint: MutableState<String>,
    groupId: String,
    loading: MutableState<Boolean>,
    showAll: MutableState<Boolean>,
    itemsState: MutableState<List<ImGroupApplyItem>>,
    pendingCount: MutableState<Int>
) {
    val item = items[index]
    // Keyed on every captured value, so a new lambda is built only when the item, the scope, the
    // repository or a state holder changes.
    val onAccept: () -> Unit = remember(coroutineScope, repository, item, groupId, operationHint, loading, showAll, itemsState, pendingCount) {
        {
            coroutineScope.launch {
                val result = repository.handleGroupApply(item.applyId, "accept")
                // The success text uses the nickname, or the uid when the nickname is blank; a
                // failure without a message falls back to a generic text.
                operationHint.value = result.fold({"已同意 ${item.nickname.ifBlank { item.uid }} 入群"}, {it.message ?: "操作失败"})
                if (result.isSuccess) {
                    // Accepting changes membership, so group info and members are reloaded before
                    // the application list; rejecting skips this.
                    repository.refreshGroupInfo(groupId)
                    repository.refreshGroupMembers(groupId)
                    groupApplyScreenRefresh(coroutineScope, repository, groupId, loading, showAll, itemsState, pendingCount, operationHint)
                }
            }
        }
    }
    val onReject: () -> Unit = remember(coroutineScope, repository, item, groupId, operationHint, loading, showAll, itemsState, pendingCount) {
        {
            coroutineScope.launch {
                val result = repository.handleGroupApply(item.applyId, "reject")
                operationHint.value = result.fold({"已拒绝 ${item.nickname.ifBlank { item.uid }} 的申请"}, {it.message ?: "操作失败"})
                if (result.isSuccess) {
                    groupApplyScreenRefresh(coroutineScope, repository, groupId, loading, showAll, itemsState, pendingCount, operationHint)
                }
            }
        }
    }
    GroupApplyRow(item = item, onAccept = onAccept, onReject = onReject)
}
