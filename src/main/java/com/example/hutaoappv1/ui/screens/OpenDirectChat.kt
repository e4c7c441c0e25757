/*
 * Opens the direct chat with the profile's user by looking up the local session id, or shows a
 * toast if none is found.
 */
package com.example.hutaoappv1.ui.screens

import android.content.Context
import android.widget.Toast
import com.example.hutaoappv1.im.repository.ImRepository

internal suspend fun openDirectChat(
    repository: ImRepository,
    page: BbsUserProfilePage,
    context: Context,
    onNavigateToChat: (String) -> Unit
) {
    val sessionId = repository.findDirectSessionIdByUid(page.user.uid)
    // A blank id counts as missing.
    if (sessionId.isNullOrBlank()) {
        Toast.makeText(context, "会话还未同步到本地，请稍后再试", Toast.LENGTH_SHORT).show()
    } else {
        onNavigateToChat(sessionId)
    }
}
