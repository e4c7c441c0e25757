/*
 * Fetches the detail of a merged chat record by the message's merge id, raising a loading flag
 * around the call and storing either the fetched state or an error hint.
 */
package com.example.hutaoappv1.ui.screens.messages

import androidx.compose.runtime.MutableState

import com.example.hutaoappv1.im.repository.ImMergeDetailState
import com.example.hutaoappv1.im.repository.ImRepository

internal suspend fun loadMergeDetail(
    repository: ImRepository,
    message: MessagesChatMessage,
    mergeDetailLoading: MutableState<Boolean>,
    mergeDetailState: MutableState<ImMergeDetailState?>,
    operationHint: MutableState<String>,
) {
    setMergeDetailLoading(mergeDetailLoading, true)
    // Success stores the state and clears any earlier hint; failure leaves the previous detail
    // state untouched and shows the exception message or a fallback text.
    repository.fetchMergeDetail(message.mergeId).fold(
        onSuccess = {
            setMergeDetailState(mergeDetailState, it)
            setOperationHint(operationHint, "")
        },
        onFailure = {
            setOperationHint(operationHint, it.message ?: "聊天记录加载失败")
        },
    )
    setMergeDetailLoading(mergeDetailLoading, false)
}
