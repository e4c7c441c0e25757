/*
 * Renders one lazy-grid cell. It casts the indexed entry to GroupBookItem, reads edit mode, and
 * checks whether the item's uniqueKey is in the shared selection set. It then hands both flags,
 * with remembered toggle and navigate callbacks, to GroupBookCard.
 */
package com.example.hutaoappv1.ui.screens

// Generated class for item content
internal class ItemContentLambda(
    private val items: List<Any?>,
    private val haptic: androidx.compose.ui.hapticfeedback.HapticFeedback,
    private val onNavigateToReader: (Int, Int, String) -> Unit,
    private val isEditModeDelegate: androidx.compose.runtime.MutableState<Boolean>,
    private val selectedKeysDelegate: androidx.compose.runtime.MutableState<Set<String>>
) {
    @androidx.compose.runtime.Composable
    operator fun invoke(scope: androidx.compose.foundation.lazy.grid.LazyGridItemScope, index: Int) {
        // Throws ClassCastException if the entry at this index is anything other than a
        // GroupBookItem.
        val item = items[index] as GroupBookItem
        val isEdit = isEditModeDelegate.value
        // Both state values are read here, so this cell recomposes when edit mode or the selection
        // set changes.
        val isSelected = selectedKeysDelegate.value.contains(item.uniqueKey)
        
        // Card callbacks are remembered per item
        val toggleAction = androidx.compose.runtime.remember(item, haptic) {
            ToggleSelectionAction(item, haptic, selectedKeysDelegate)
        }
        val navigateAction = androidx.compose.runtime.remember(onNavigateToReader, item) {
            NavigateToReaderItemAction(onNavigateToReader, item)
        }
        
        GroupBookCard(item, isEdit, isSelected, toggleAction, navigateAction)
    }
}
