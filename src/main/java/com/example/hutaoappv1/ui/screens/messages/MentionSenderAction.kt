/*
 * Adds a message's sender as a mention in the composer. The sender uid is recorded in the shared
 * mention list, and voice mode and the emoji panel are switched off. The mention text is inserted
 * into the current input value. Focus and the soft keyboard are requested last, so the user can
 * keep typing.
 */
package com.example.hutaoappv1.ui.screens.messages

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.text.input.TextFieldValue

internal class MentionSenderAction(
    private val mentionedUidSet: SnapshotStateList<String>,
    private val message: MessagesChatMessage,
    private val inputFocusRequester: androidx.compose.ui.focus.FocusRequester,
    private val keyboardController: androidx.compose.ui.platform.SoftwareKeyboardController?,
    private val isVoiceModeDelegate: MutableState<Boolean>,
    private val showEmojiPanelDelegate: MutableState<Boolean>,
    private val inputValueDelegate: MutableState<TextFieldValue>
) : () -> Unit {
    override fun invoke() {
        // The uid is stored only once, even when the same sender is mentioned twice, but the
        // mention text is still inserted on every call.
        if (message.senderUid !in mentionedUidSet) {
            mentionedUidSet += message.senderUid
        }
        setIsVoiceMode(isVoiceModeDelegate, false)
        setShowEmojiPanel(showEmojiPanelDelegate, false)
        // The display name falls back to the uid when it is blank; for example, a name of "  "
        // with uid "42" inserts a mention for "42".
        setInputValue(inputValueDelegate, insertMessagesMentionIntoField(getInputValue(inputValueDelegate), message.senderName.ifBlank { message.senderUid }))
        inputFocusRequester.requestFocus()
        // keyboardController can be null; in that case only focus is requested.
        keyboardController?.show()
    }
}

private fun setIsVoiceMode(delegate: MutableState<Boolean>, value: Boolean) {
    delegate.value = value
}

private fun getInputValue(delegate: MutableState<TextFieldValue>): TextFieldValue {
    return delegate.value
}

private fun setInputValue(delegate: MutableState<TextFieldValue>, value: TextFieldValue) {
    delegate.value = value
}
