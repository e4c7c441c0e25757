/*
 * Draws the report at one lazy-list index as a reply action card. The card gets the current role
 * and a handler built from the shared target, action and reason states.
 */
package com.example.hutaoappv1.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class ReplyActionItem12(private val items: List<ModerationReportItem>, private val currentRole: MutableState<ModerationMember?>, private val selectedReplyActionTarget: MutableState<ModerationReportItem?>, private val selectedReplyAction: MutableState<String>, private val replyActionReason: MutableState<String>) {
    @Composable
    public operator fun invoke(lazyItemScope: LazyItemScope, index: Int) {
        val it = items[index]
        val currentRoleValue = currentRoleValue(currentRole)
        // Keyed on the item, so the handler survives recomposition and is rebuilt only when a
        // different report sits at this index.
        val remember = remember(it) {
            replyActionHandler(it, selectedReplyActionTarget, selectedReplyAction, replyActionReason)
        }
        ModerationReplyActionCard(it, currentRoleValue, remember)
    }
}
