/*
 * Creates a group through the repository from the entered name and a copy of the selected uids,
 * then reports success or the error message in hintText.
 */
package com.example.hutaoappv1.ui.screens.messages

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

import com.example.hutaoappv1.im.repository.ImRepository

internal suspend fun createGroupAction(
    repository: ImRepository,
    selectedUids: SnapshotStateList<String>,
    creating: MutableState<Boolean>,
    groupName: MutableState<String>,
    onCreated: (String) -> Unit,
    hintText: MutableState<String>,
) {
    // The creating flag stays true for the whole suspending request and is cleared after either
    // result.
    creating.value = true
    repository.createGroup(
        groupName.value,
        selectedUids.toList(),
    ).onSuccess { result ->
        hintText.value = "群聊创建成功"
        onCreated(result.sessionId)
    }.onFailure { throwable ->
        hintText.value = throwable.message ?: "创建失败"
    }
    creating.value = false
}
