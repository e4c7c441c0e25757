/*
 * Sends the chosen action and reason for one reply through the moderation API, with a submitting
 * flag set around the call. On success it updates the local report list, clears the reply target
 * and bumps a refresh counter.
 */
package com.example.hutaoappv1.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal suspend fun replyActionSubmit(context: Context, target: ModerationTargetReply, isSubmittingAction: MutableState<Boolean>, selectedReplyAction: MutableState<String>, replyActionReason: MutableState<String>, reports: MutableState<List<ModerationReportItem>>, replyActionTarget: MutableState<ModerationReportItem?>, refreshToken: MutableIntState) {
    val replyId = target.replyId
    val action = selectedReplyActionValue(selectedReplyAction)
    val reason = replyActionReasonValue(replyActionReason)
    isSubmittingAction.value = true
    val success = BbsModerationApi.replyAction(context, replyId, action, reason)
    isSubmittingAction.value = false
    // On failure, only the submitting flag has changed, so the target, action and reason stay as
    // the user left them.
    if (success) {
        // Reads the selected action state again instead of reusing action.
        applyReplyAction(reports, replyId, selectedReplyActionValue(selectedReplyAction))
        replyActionTarget.value = null
        // Changing the counter, for example from 3 to 4, lets anything keyed on it run again.
        refreshToken.intValue += 1
    }
}
