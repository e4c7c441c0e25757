/*
 * Holds one local media album's id, name, item count and cover URI.
 */
package com.example.hutaoappv1.ui.screens.messages

import android.net.Uri

data class MessagesLocalMediaAlbum(
    val albumId: Long?,
    val albumName: String,
    val count: Int,
    val coverUri: Uri
)
