package com.example.hutaoappv1.ui.screens

import android.content.Context
import com.example.hutaoappv1.im.repository.ImPreparedMediaMessage
import com.example.hutaoappv1.ui.screens.messages.MessagesLocalMediaItem
import com.example.hutaoappv1.ui.screens.messages.buildPreparedMessagesMediaMessage

/**
 * Only the uri and kind of the picked item are passed on; its other fields are ignored.
 */
internal suspend fun bbsPreparedMedia(
    context: Context,
    target: MessagesLocalMediaItem,
): ImPreparedMediaMessage {
    return buildPreparedMessagesMediaMessage(
        context = context,
        uri = target.uri,
        kind = target.kind,
    )
}
