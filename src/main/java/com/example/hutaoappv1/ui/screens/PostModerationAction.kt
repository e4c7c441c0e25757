/*
 * Carries out the selected action on the reported post. It sends the post id, action and reason
 * through BbsModerationApi.postAction, with the submitting flag raised around the call, and
 * changes local state only when the call succeeds.
 */
package com.example.hutaoappv1.ui.screens

import android.content.Context

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope

internal class PostModerationAction(
    private val context: Context,
    private val post: ModerationTargetPost,
    private val isSubmittingAction: MutableState<Boolean>,
    private val selectedPostAction: MutableState<String>,
    private val postActionReason: MutableState<String>,
    private val reports: MutableState<List<ModerationReportItem>>,
    private val selectedPostActionTarget: MutableState<ModerationReportItem?>,
    private val refreshToken: MutableIntState,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        setIsSubmittingAction(isSubmittingAction, true)
        val success = BbsModerationApi.postAction(
            context = context,
            postId = post.postId,
            action = getSelectedPostAction(selectedPostAction),
            reason = getPostActionReason(postActionReason),
        )
        // A false result only clears the flag, leaving the target, action and reason in place.
        setIsSubmittingAction(isSubmittingAction, false)
        if (success) {
            // After a successful call, the action is applied to the local report list and passed
            // with the same post id and post to emitPostModerationSync. The target is then cleared
            // and the refresh token incremented.
            applyPostAction(reports, post.postId, getSelectedPostAction(selectedPostAction))
            emitPostModerationSync(post.postId, getSelectedPostAction(selectedPostAction), post)
            setSelectedPostActionTarget(selectedPostActionTarget, null)
            setRefreshToken(refreshToken, getRefreshToken(refreshToken) + 1)
        }
    }
}
