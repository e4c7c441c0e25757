/*
 * Finds the friend's direct session by uid; a non-blank id opens that chat, while a null or blank
 * id shows a not-yet-synced hint instead.
 */
package com.example.hutaoappv1.ui.screens.messages

import androidx.compose.runtime.MutableState
import com.example.hutaoappv1.im.repository.ImRepository

internal suspend fun navigateToFriendChat(
    repository: ImRepository,
    item: FriendRowItem,
    onNavigateToChat: (String) -> Unit,
    hintText: MutableState<String>
) {
    val sessionId = repository.findDirectSessionIdByUid(item.uid)
    if (!sessionId.isNullOrBlank()) {
        onNavigateToChat(sessionId)
    } else {
        hintText.value = "该好友会话还未同步到本地，请稍后再试"
    }
}
