/*
 * Renders one grid cell for the item at index, showing whether and where it sits in the selection;
 * a click passes the item to onToggleItem.
 */
package com.example.hutaoappv1.ui.screens.messages

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable

@Composable
private fun LazyGridItemScope.MessagesMediaBrowserGridItem(
    items: List<MessagesLocalMediaItem>,
    selectedItems: List<MessagesLocalMediaItem>,
    onToggleItem: (MessagesLocalMediaItem) -> Unit,
    index: Int,
) {
    val item = items[index]
    // Matches id and kind together, so an item of another kind with the same id stays unselected;
    // -1 when absent.
    val selectedIndex = selectedItems.indexOfFirst { it.id == item.id && it.kind == item.kind }
    MessagesLocalMediaGridItem(
        item = item,
        selected = selectedIndex >= 0,
        // 1-based position in the selection, or null when not selected
        selectionNumber = selectedIndex.takeIf { it >= 0 }?.plus(1),
        onClick = { onToggleItem(item) },
    )
}
