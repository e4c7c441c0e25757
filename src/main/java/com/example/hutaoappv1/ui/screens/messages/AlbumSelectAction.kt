/*
 * A zero-argument click handler that reports the bound album's albumId to onSelectAlbum.
 */
package com.example.hutaoappv1.ui.screens.messages

internal class AlbumSelectAction(
    private val onSelectAlbum: (Long?) -> Unit,
    private val album: MessagesLocalMediaAlbum,
) : () -> Unit {
    override fun invoke() {
        onSelectAlbum(album.albumId)
    }
}
