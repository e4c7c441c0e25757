/*
 * Builds a prepared media message for a picked local item on the IO dispatcher, sending the kind
 * "sticker" instead of the item's own kind when the media browser is in sticker-adding mode.
 */
package com.example.hutaoappv1.ui.screens

import android.content.Context

import androidx.compose.runtime.MutableState

import com.example.hutaoappv1.im.repository.ImPreparedMediaMessage

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import com.example.hutaoappv1.ui.screens.messages.buildPreparedMessagesMediaMessage

internal suspend fun prepareMediaMessage(
    context: Context,
    target: LocalMediaItem,
    mediaBrowserPurpose: MutableState<MediaBrowserPurpose>,
): ImPreparedMediaMessage? = withContext(Dispatchers.IO) {
    // Whatever the builder returns is passed through, including null, which sendPickedMedia treats
    // as a read failure.
    buildPreparedMessagesMediaMessage(
        context = context,
        uri = target.uri,
        kind = if (readMediaBrowserPurpose(mediaBrowserPurpose) == MediaBrowserPurpose.ADD_STICKER) {
            "sticker"
        } else {
            target.kind
        },
    )
}
