/*
 * Accepts a group invite through the repository, raising the handling flag while the call runs and
 * then publishing a success or error hint.
 */
package com.example.hutaoappv1.ui.screens.messages

import androidx.compose.runtime.MutableState

import com.example.hutaoappv1.im.repository.ImRepository

internal suspend fun acceptGroupInvite(
    repository: ImRepository,
    ticketHash: String,
    handling: MutableState<Boolean>,
    operationHint: MutableState<String?>
) {
    handling.value = true
    val result = repository.handleGroupInvite(ticketHash = ticketHash, action = "accept")
    // A failure whose exception has no message falls back to a generic failure hint.
    val message = result.fold(
        onSuccess = { "已处理邀请，请返回消息页查看会话" },
        onFailure = { it.message ?: "处理失败" }
    )
    operationHint.value = message
    handling.value = false
}
