/*
 * Passes a chat message's file id and its action URL, not its media URL, to the voice caching
 * routine.
 */
package com.example.hutaoappv1.ui.screens

import android.content.Context
import com.example.hutaoappv1.ui.screens.messages.cacheMessagesVoiceFromUrl

private fun cacheMessageVoice(context: Context, message: ChatMessage) {
    cacheMessagesVoiceFromUrl(
        context,
        message.fileId,
        message.actionUrl
    )
}
