/*
 * Opens the sender's profile by passing the message's sender uid to the supplied callback.
 */
package com.example.hutaoappv1.ui.screens.messages

internal class OpenSenderProfileAction(
    private val onOpenUserProfile: (String) -> Unit,
    private val message: MessagesChatMessage
) : () -> Unit {
    override fun invoke() {
        onOpenUserProfile(message.senderUid)
    }
}
