/*
 * Describes one album: nullable id, name, item count and cover image Uri.
 */
package com.example.hutaoappv1.ui.screens

import android.net.Uri

private data class LocalMediaAlbum(
    val albumId: Long?,
    val albumName: String,
    val count: Int,
    val coverUri: Uri
)
