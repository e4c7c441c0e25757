/*
 * Caches a cover image from mediaUrl under coverFileId, not fileId, with no check for an existing
 * copy.
 */
package com.example.hutaoappv1.ui.screens.messages

import android.content.Context

internal fun cacheMessagesCoverImage(
    context: Context,
    coverMessage: MessagesChatMessage,
) {
    cacheMessagesImageFromUrl(
        context = context,
        fileId = coverMessage.coverFileId,
        imageUrl = coverMessage.mediaUrl,
    )
}
