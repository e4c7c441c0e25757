/*
 * No-argument callback that passes the bookshelf item's unique key to the toggle handler.
 */
package com.example.hutaoappv1.ui.screens

private class ToggleBookAction(
    private val onToggle: (String) -> Unit,
    private val item: BookshelfItem,
) : () -> Unit {
    override fun invoke() = onToggle(item.uniqueKey)
}
