/*
 * Starts the session detail fetch and both group refreshes at the same time, then writes the
 * merged session detail into the shared state while the group refreshes may still be running.
 */
package com.example.hutaoappv1.ui.screens.messages

import androidx.compose.runtime.MutableState
import com.example.hutaoappv1.im.repository.ImRepository
import com.example.hutaoappv1.im.repository.ImSessionDetailState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

internal suspend fun CoroutineScope.loadGroupChatSettings(
    localDetailState: ImSessionDetailState?,
    repository: ImRepository,
    chatId: String,
    groupId: String,
    detailState: MutableState<ImSessionDetailState?>
) {
    val sessionDetailDeferred = async { repository.fetchSessionDetail(chatId) }
    val groupInfoDeferred = async { repository.refreshGroupInfo(groupId) }
    val groupMembersDeferred = async { repository.refreshGroupMembers(groupId) }

    // When the merge yields null, the current state value is kept rather than cleared; later
    // awaits keep the function running until both refreshes finish and rethrow their failures.
    detailState.value = sessionDetailDeferred.await().mergeWith(localDetailState) ?: detailState.value
    groupInfoDeferred.await()
    groupMembersDeferred.await()
}
