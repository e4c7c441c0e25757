/*
 * Caches a message image from mediaUrl under fileId only when none is cached yet.
 */
package com.example.hutaoappv1.ui.screens.messages

import android.content.Context

internal fun cacheMessagesImageIfMissing(
    context: Context,
    message: MessagesChatMessage,
) {
    // Repeated calls for an already-cached fileId stop here.
    if (hasCachedMessagesImage(context, message.fileId)) return

    cacheMessagesImageFromUrl(
        context = context,
        fileId = message.fileId,
        imageUrl = message.mediaUrl,
    )
}
