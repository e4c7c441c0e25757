/*
 * A zero-argument handler that passes the bound media item to onToggleItem each time it is
 * invoked.
 */
package com.example.hutaoappv1.ui.screens.messages

internal class MediaToggleAction(
    private val onToggleItem: (MessagesLocalMediaItem) -> Unit,
    private val item: MessagesLocalMediaItem,
) : () -> Unit {
    override fun invoke() {
        onToggleItem(item)
    }
}
