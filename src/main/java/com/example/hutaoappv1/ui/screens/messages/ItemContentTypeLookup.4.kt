package com.example.hutaoappv1.ui.screens.messages

/**
 * Maps a list index to its item's content type; null results pass through.
 */
internal class ItemContentTypeLookup(
    private val contentType: (MessagesPostShareTargetUi) -> Any?,
    private val items: List<MessagesPostShareTargetUi>
) : Function1<Int, Any?> {
    override fun invoke(p1: Int): Any? = contentType(items[p1])
}
