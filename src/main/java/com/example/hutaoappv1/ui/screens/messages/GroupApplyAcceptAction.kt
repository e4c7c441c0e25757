/*
 * Accepts one group join application when invoked as a zero-argument function, running the request
 * in the supplied coroutine scope. The outcome is turned into a hint message. On success the group
 * info and members are reloaded, and the shared Compose states are then passed to refresh.
 */
package com.example.hutaoappv1.ui.screens.messages

import androidx.compose.runtime.MutableState
import com.example.hutaoappv1.im.repository.ImGroupApplyItem
import com.example.hutaoappv1.im.repository.ImRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Holds the Compose states shared with the screen. The same state objects are passed on to
 * refresh, so the screen sees the updated list.
 */
internal class GroupApplyAcceptAction(
    private val coroutineScope: CoroutineScope,
    private val repository: ImRepository,
    private val item: ImGroupApplyItem,
    private val groupId: String,
    private val operationHint: MutableState<String?>,
    private val loading: MutableState<Boolean>,
    private val showAll: MutableState<Boolean>,
    private val items: MutableState<List<ImGroupApplyItem>>,
    private val pendingCount: MutableState<Int>,
) : () -> Unit {
    override fun invoke() {
        // Launches without waiting, so invoke returns at once and repeated taps start separate
        // requests.
        coroutineScope.launch {
            val result = repository.handleGroupApply(item.applyId, "accept")
            updateOperationHint(
                operationHint = operationHint,
                message = if (result.isSuccess) {
                    "已同意 ${item.nickname.ifBlank { item.uid }} 入群"
                } else {
                    // Uses the exception's message, or "操作失败" when it has none.
                    result.exceptionOrNull()?.message ?: "操作失败"
                },
            )
            if (result.isSuccess) {
                // Membership changed; reload group data, ignoring reload failures
                repository.refreshGroupInfo(groupId)
                repository.refreshGroupMembers(groupId)
                // Runs only after both reloads have returned, so the list refresh follows the
                // reloaded group data.
                refresh(
                    coroutineScope = coroutineScope,
                    repository = repository,
                    groupId = groupId,
                    loading = loading,
                    showAll = showAll,
                    items = items,
                    pendingCount = pendingCount,
                    operationHint = operationHint,
                )
            }
        }
    }
}
