/*
 * Loads a merged chat-record detail through the repository into Compose state, raising a loading
 * flag for the duration of the request.
 */
package com.example.hutaoappv1.ui.screens

import androidx.compose.runtime.MutableState
import com.example.hutaoappv1.im.repository.ImMergeDetailState
import com.example.hutaoappv1.im.repository.ImRepository

private suspend fun fetchMergeDetailInto(
    repository: ImRepository,
    message: ChatMessage,
    mergeDetailLoading: MutableState<Boolean>,
    mergeDetailState: MutableState<ImMergeDetailState>,
    operationHint: MutableState<String>,
) {
    mergeDetailLoading.value = true
    repository.fetchMergeDetail(message.mergeId)
        .onSuccess {
            mergeDetailState.value = it
            operationHint.value = ""
        }
        .onFailure {
            // A failure keeps the previous detail state and shows the exception message, or a
            // fixed fallback when it has none.
            operationHint.value = it.message ?: "聊天记录加载失败"
        }
    mergeDetailLoading.value = false
}
