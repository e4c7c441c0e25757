/*
 * Marks one chat session read; any exception propagates to the caller.
 */
package com.example.hutaoappv1.ui.screens.messages

import com.example.hutaoappv1.im.repository.ImRepository

/** 标记当前会话已读。 */
internal suspend fun markChatRead(repository: ImRepository, chatId: String) {
    repository.markSessionRead(chatId, true)
}
