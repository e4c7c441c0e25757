/*
 * Renders the emoji grid cell at a given index, passing that item's token and the click callback
 * on to MessagesEmojiCell.
 */
package com.example.hutaoappv1.ui.screens.messages

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable

internal class EmojiGridItem(
    private val items: List<Any?>,
    private val onEmojiClick: (String) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        // Every item must be a MessagesEmoji; any other type fails the cast at runtime.
        MessagesEmojiCell(
            token = (items[index] as MessagesEmoji).token,
            onClick = onEmojiClick
        )
    }
}
