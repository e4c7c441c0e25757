/*
 * Delegates to buildPreparedMessagesMediaMessage with the context, the source URI and the chat
 * message's content type. No other field of the message is used.
 */
package com.example.hutaoappv1.ui.screens

import android.content.Context
import android.net.Uri
import com.example.hutaoappv1.im.repository.ImPreparedMediaMessage
import com.example.hutaoappv1.ui.screens.messages.buildPreparedMessagesMediaMessage

internal suspend fun prepareMediaMessage(
    context: Context,
    sourceUri: Uri,
    message: ChatMessage,
): ImPreparedMediaMessage = buildPreparedMessagesMediaMessage(
    context,
    sourceUri,
    message.contentType,
)
