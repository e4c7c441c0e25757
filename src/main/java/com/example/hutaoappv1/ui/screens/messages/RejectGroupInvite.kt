/*
 * Rejects a group invite through the repository, following the accept path but with a different
 * action and success hint.
 */
package com.example.hutaoappv1.ui.screens.messages

import androidx.compose.runtime.MutableState

import com.example.hutaoappv1.im.repository.ImRepository

internal suspend fun rejectGroupInvite(
    repository: ImRepository,
    ticketHash: String,
    handling: MutableState<Boolean>,
    operationHint: MutableState<String?>
) {
    handling.value = true
    val result = repository.handleGroupInvite(ticketHash = ticketHash, action = "reject")
    val message = result.fold(
        onSuccess = { "已拒绝邀请" },
        onFailure = { it.message ?: "处理失败" }
    )
    operationHint.value = message
    // Reset after the hint on both outcomes, since fold returns normally for success and failure
    // alike.
    handling.value = false
}
