/*
 * Invoking it stores its reply as the pending delete target, and deleteSubReply clears that target
 * after a successful delete.
 */
package com.example.hutaoappv1.ui.screens

import androidx.compose.runtime.MutableState

internal class SetDeleteTargetAction(
    private val item: ReplyItem,
    private val deleteReplyTarget: MutableState<ReplyItem?>
) : () -> Unit {
    override fun invoke() {
        setDeleteReplyTarget(deleteReplyTarget, item)
    }
}
