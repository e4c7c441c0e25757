/*
 * Saves the user's own nickname in the group from the input state, posts a success or error hint
 * and closes the nickname dialog.
 */
package com.example.hutaoappv1.ui.screens.messages

import androidx.compose.runtime.MutableState
import com.example.hutaoappv1.im.repository.ImRepository

internal suspend fun updateMyGroupNickname(
    repository: ImRepository,
    groupId: String,
    myGroupNicknameInput: MutableState<String>,
    operationHint: MutableState<String>,
    showNicknameDialog: MutableState<Boolean>
) {
    val result = repository.updateMyGroupNickname(
        groupId = groupId,
        nickname = myGroupNicknameInput.value
    )
    operationHint.value = if (result.isSuccess) {
        "群昵称已更新"
    } else {
        result.exceptionOrNull()?.message ?: "更新失败"
    }
    // Runs after the hint is set, on success and failure alike.
    showNicknameDialog.value = false
}
