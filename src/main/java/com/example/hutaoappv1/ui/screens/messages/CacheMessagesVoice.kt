/*
 * Caches a voice message from actionUrl, not mediaUrl, under fileId, with no check for an existing
 * copy.
 */
package com.example.hutaoappv1.ui.screens.messages

import android.content.Context

internal fun cacheMessagesVoice(
    context: Context,
    voiceMessage: MessagesChatMessage,
) {
    cacheMessagesVoiceFromUrl(
        context = context,
        fileId = voiceMessage.fileId,
        voiceUrl = voiceMessage.actionUrl,
    )
}
