package com.example.hutaoappv1.ui.screens

import android.content.Context

private fun cacheMessageImage(context: Context, message: ChatMessage) {
    // The image is cached under the message's fileId, fetched from mediaUrl.
    cacheImageFromUrl(
        context,
        message.fileId,
        message.mediaUrl
    )
}
