/*
 * Builds the callback for one report's reply-action menu: choosing an action string makes this
 * report the reply target, stores the action and empties the reason.
 */
package com.example.hutaoappv1.ui.screens

import androidx.compose.runtime.MutableState

internal class ReplyActionSelection(
    private val item: ModerationReportItem,
    private val selectedReplyActionTarget: MutableState<ModerationReportItem?>,
    private val selectedReplyAction: MutableState<String>,
    private val replyActionReason: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(action: String) {
        setSelectedReplyActionTarget(selectedReplyActionTarget, item)
        setSelectedReplyAction(selectedReplyAction, action)
        // Clearing the reason on every selection keeps text from an earlier choice out of the new
        // one.
        setReplyActionReason(replyActionReason, "")
    }
}
