/*
 * Lists recent local image media by delegating to the shared messages media query.
 */
package com.example.hutaoappv1.ui.screens.messages

import android.content.Context

internal fun loadRecentImageMedia(context: Context): List<MessagesLocalMediaItem> {
    return queryRecentMessagesMedia(context = context, mediaType = "image")
}
