/*
 * Click callback that adds the item's uniqueKey to the shared selection set, or removes it if
 * already present, then plays a haptic tick.
 */
package com.example.hutaoappv1.ui.screens

import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue

// Generated action to toggle selection
internal class ToggleSelectionAction(
    private val item: GroupBookItem,
    private val haptic: androidx.compose.ui.hapticfeedback.HapticFeedback,
    private val selectedKeysDelegate: androidx.compose.runtime.MutableState<Set<String>>
) : () -> Unit {
    override fun invoke() {
        var selectedKeys by selectedKeysDelegate
        // Assigns a new set instead of mutating the old one, so the MutableState registers a
        // change. Toggling twice restores the original set.
        selectedKeys = if (selectedKeys.contains(item.uniqueKey)) {
            selectedKeys - item.uniqueKey
        } else {
            selectedKeys + item.uniqueKey
        }
        haptic.performHapticFeedback(androidx.compose.ui.hapticfeedback.HapticFeedbackType.TextHandleMove)
    }
}
