/*
 * Builds the callback for one report's post-action menu: choosing an action string records this
 * report as the target and stores that action.
 */
package com.example.hutaoappv1.ui.screens

import androidx.compose.runtime.MutableState

internal class PostActionSelection(
    private val item: ModerationReportItem,
    private val selectedPostActionTarget: MutableState<ModerationReportItem?>,
    private val selectedPostAction: MutableState<String>,
    private val postActionReason: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(action: String) {
        setSelectedPostActionTarget(selectedPostActionTarget, item)
        setSelectedPostAction(selectedPostAction, action)
        // The reason is emptied each time, so text typed for an earlier target or action does not
        // carry over.
        setPostActionReason(postActionReason, "")
    }
}
