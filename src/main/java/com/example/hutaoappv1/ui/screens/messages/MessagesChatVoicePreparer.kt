/*
 * Prepares a voice message from a URI by passing the kind "voice" to the shared media builder and
 * returning its nullable result.
 */
package com.example.hutaoappv1.ui.screens.messages

import android.content.Context
import android.net.Uri
import com.example.hutaoappv1.im.repository.ImPreparedMediaMessage

internal suspend fun prepareVoiceMessage(context: Context, uri: Uri): ImPreparedMediaMessage? {
    return buildPreparedMessagesMediaMessage(
        context = context,
        uri = uri,
        kind = "voice"
    )
}
