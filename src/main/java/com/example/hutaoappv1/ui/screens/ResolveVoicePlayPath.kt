package com.example.hutaoappv1.ui.screens

import android.content.Context
import android.net.Uri

// Prefers a cached voice file, then tries to download it into the cache, else falls back to the default path
internal suspend fun resolveVoicePlayPathForPlayback(message: ChatMessage, context: Context): String {
    // Cache lookup and download need a file id; without one only the default path is tried.
    if (message.fileId.isNotBlank()) {
        getCachedVoiceFile(context, message.fileId)?.let { f ->
            return Uri.fromFile(f).toString()
        }
        // The action URL is preferred as the download source, with the local media URL used when
        // it is blank.
        val downloadUrl = message.actionUrl.ifBlank { message.localMediaUrl }
        if (downloadUrl.isNotBlank()) {
            cacheVoiceFromUrl(context, message.fileId, downloadUrl)?.let { f ->
                return Uri.fromFile(f).toString()
            }
        }
    }
    return resolveVoicePlayPath(context, message)
}
