/*
 * Creates a group from the entered name and the selected uids, raising a progress flag around the
 * repository call and reporting the result as hint text.
 */
package com.example.hutaoappv1.ui.screens

import androidx.compose.runtime.snapshots.SnapshotStateList
import com.example.hutaoappv1.im.repository.ImRepository

private suspend fun createGroupAndReport(
    repository: ImRepository,
    selectedUids: SnapshotStateList<String>,
    creating: androidx.compose.runtime.MutableState<Boolean>,
    groupName: androidx.compose.runtime.MutableState<String>,
    onCreated: (String) -> Unit,
    hintText: androidx.compose.runtime.MutableState<String>
) {
    creating.value = true
    // toList copies the current selection, so the repository gets a snapshot rather than the live
    // state list.
    val result = repository.createGroup(groupName.value, selectedUids.toList())
    result.onSuccess { session ->
        hintText.value = "群聊创建成功"
        onCreated(session.sessionId)
    }
    result.onFailure { err ->
        hintText.value = err.message ?: "创建失败"
    }
    creating.value = false
}
