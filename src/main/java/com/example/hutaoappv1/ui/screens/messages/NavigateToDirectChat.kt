/*
 * Opens the direct chat session for a user if the repository already has one stored; otherwise it
 * posts a hint instead of navigating.
 */
package com.example.hutaoappv1.ui.screens.messages

import androidx.compose.runtime.MutableState
import com.example.hutaoappv1.im.repository.ImRepository
import com.example.hutaoappv1.im.repository.ImUserProfileState

suspend fun navigateToDirectChat(
    repository: ImRepository,
    profile: ImUserProfileState?,
    targetUid: String,
    onNavigateToChat: (String) -> Unit,
    hintText: MutableState<String>
) {
    // A non-null profile's uid takes precedence over targetUid.
    val uid = profile?.uid ?: targetUid
    val sessionId = repository.findDirectSessionIdByUid(uid)
    if (!sessionId.isNullOrBlank()) {
        onNavigateToChat(sessionId)
    } else {
        hintText.value = "该好友会话还未同步到本地，请稍后再试"
    }
}
