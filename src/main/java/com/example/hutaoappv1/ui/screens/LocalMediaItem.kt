/*
 * Describes one local media entry with its album and duration.
 */
package com.example.hutaoappv1.ui.screens

import android.net.Uri
import com.example.hutaoappv1.ui.screens.messages.formatMessagesDurationMs

internal data class LocalMediaItem(
    val id: Long,
    val uri: Uri,
    val kind: String,
    val displayName: String,
    val albumId: Long?,
    val albumName: String,
    val durationMs: Long = 0
) {
    /**
     * Positive durations go through formatMessagesDurationMs; zero or negative gives an empty
     * label.
     */
    val durationLabel: String
        get() = durationMs.takeIf { it > 0L }?.let(::formatMessagesDurationMs).orEmpty()
}
