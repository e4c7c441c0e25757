package com.example.hutaoappv1.ui.screens.messages

internal class ItemKeyLookup(
    private val key: (MessagesPostShareTargetUi) -> Any,
    private val items: List<MessagesPostShareTargetUi>
) : Function1<Int, Any> {
    /**
     * The index must be within items; it resolves that item's key.
     */
    override fun invoke(p1: Int): Any = key(items[p1])
}
