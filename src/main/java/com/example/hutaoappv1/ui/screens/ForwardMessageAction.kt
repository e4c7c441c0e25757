package com.example.hutaoappv1.ui.screens

import androidx.compose.runtime.MutableState

internal class ForwardMessageAction(
    private val message: ChatMessage,
    private val forwardingMessage: MutableState<ChatMessage?>,
    private val mergeForwardMode: MutableState<Boolean>,
    private val showForwardTargetDialog: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // Forwarding a single message, so merge mode is turned off before the target dialog opens.
        setForwardingMessage(forwardingMessage, message)
        setMergeForwardMode(mergeForwardMode, false)
        setShowForwardTargetDialog(showForwardTargetDialog, true)
    }
}
