/*
 * Rejects one group join application when invoked, following the same steps as the accept action.
 * On success it calls only refresh, without reloading group info or members.
 */
package com.example.hutaoappv1.ui.screens.messages

import androidx.compose.runtime.MutableState
import com.example.hutaoappv1.im.repository.ImGroupApplyItem
import com.example.hutaoappv1.im.repository.ImRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class GroupApplyRejectAction(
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
        coroutineScope.launch {
            // Sends "reject" for the same applyId. This one result decides both the hint text and
            // whether refresh runs.
            val result = repository.handleGroupApply(item.applyId, "reject")
            updateOperationHint(
                operationHint = operationHint,
                message = if (result.isSuccess) {
                    "已拒绝 ${item.nickname.ifBlank { item.uid }} 的申请"
                } else {
                    result.exceptionOrNull()?.message ?: "操作失败"
                },
            )
            if (result.isSuccess) {
                // On failure nothing is refreshed, so the application stays listed while the error
                // hint is shown.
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
