package com.example.hutaoappv1.ui.screens

import android.content.Context

private fun cacheCoverImage(context: Context, message: ChatMessage) {
    // Cover is keyed by coverFileId but fetched from the same mediaUrl as the message.
    cacheImageFromUrl(
        context,
        message.coverFileId,
        message.mediaUrl
    )
}
