/*
 * A callback that resets revealedGroupId to -1, but only when this group is the one currently
 * revealed.
 */
package com.example.hutaoappv1.ui.screens

import androidx.compose.runtime.MutableIntState

/** Hide a single group's delete/edit reveal (no haptic). */
internal class HideRevealedGroupAction(
    private val group: BookshelfGroup,
    private val revealedGroupId: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        // A reveal held by another group is left alone.
        if (readRevealedGroupId(revealedGroupId) == group.groupId) {
            writeRevealedGroupId(revealedGroupId, -1)
        }
    }
}
