/*
 * Passes a chat message's file id and media URL to the shared image caching routine.
 */
package com.example.hutaoappv1.ui.screens

import android.content.Context
import com.example.hutaoappv1.ui.screens.messages.cacheMessagesImageFromUrl

private fun cacheMessageImage(context: Context, message: ChatMessage) {
    cacheMessagesImageFromUrl(
        context,
        message.fileId,
        message.mediaUrl
    )
}
