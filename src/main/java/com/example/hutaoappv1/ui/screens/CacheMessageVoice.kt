package com.example.hutaoappv1.ui.screens

import android.content.Context

private fun cacheMessageVoice(context: Context, message: ChatMessage) {
    // Voice is fetched from actionUrl, not mediaUrl, and cached under fileId.
    cacheVoiceFromUrl(
        context,
        message.fileId,
        message.actionUrl
    )
}
