/*
 * Stores the captured message as the one being forwarded, turns merge-forward mode off and opens
 * the forward-target dialog when invoked. It does this by writing three shared Compose states
 * through private setters that only assign each value.
 */
package com.example.hutaoappv1.ui.screens

import androidx.compose.runtime.MutableState
import com.example.hutaoappv1.ui.screens.messages.MessagesChatMessage

internal class ForwardMessageAction(
    private val message: MessagesChatMessage,
    private val forwardingMessage: MutableState<MessagesChatMessage?>,
    private val mergeForwardMode: MutableState<Boolean>,
    private val showForwardTargetDialog: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        setForwardingMessage(forwardingMessage, message)
        // Merge mode is reset so the dialog forwards this single message.
        setMergeForwardMode(mergeForwardMode, false)
        setShowForwardTargetDialog(showForwardTargetDialog, true)
    }
}

private fun setForwardingMessage(delegate: MutableState<MessagesChatMessage?>, value: MessagesChatMessage?) {
    delegate.value = value
}

private fun setMergeForwardMode(delegate: MutableState<Boolean>, value: Boolean) {
    delegate.value = value
}

private fun setShowForwardTargetDialog(delegate: MutableState<Boolean>, value: Boolean) {
    delegate.value = value
}
