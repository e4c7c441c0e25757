/*
 * A callback that marks its group as the revealed one in revealedGroupId.
 */
package com.example.hutaoappv1.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType

/** Reveal delete/edit for a group (performs a text-handle-move haptic on an effective change). */
internal class RevealGroupAction(
    private val group: BookshelfGroup,
    private val haptic: HapticFeedback,
    private val revealedGroupId: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        // The haptic fires only when the revealed id changes, so repeating the action on an
        // already revealed group is silent.
        if (readRevealedGroupId(revealedGroupId) != group.groupId) {
            haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
        }
        writeRevealedGroupId(revealedGroupId, group.groupId)
    }
}
