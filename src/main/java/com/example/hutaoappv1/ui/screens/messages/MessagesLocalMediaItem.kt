/*
 * Holds one local media file picked for a chat message, with its album and an optional duration
 * label.
 */
package com.example.hutaoappv1.ui.screens.messages

import android.net.Uri

data class MessagesLocalMediaItem(
    val id: Long,
    val uri: Uri,
    val kind: String,
    val displayName: String,
    val albumId: Long?,
    val albumName: String,
    val durationMs: Long = 0L
) {
    /**
     * Blank when durationMs is zero or negative, so items without a duration show no label.
     */
    val durationLabel: String
        get() = if (durationMs > 0L) formatMessagesDurationMs(durationMs) else ""
}
