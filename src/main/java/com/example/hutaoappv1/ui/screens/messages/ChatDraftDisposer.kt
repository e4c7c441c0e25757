/*
 * Persists the chat's current input text as its draft through ImModule, asynchronously, when a
 * Compose disposable effect ends, but only once the draftLoaded flag is set.
 */
package com.example.hutaoappv1.ui.screens.messages

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.TextFieldValue
import com.example.hutaoappv1.im.ImModule

class ChatDraftDisposer(
    private val chatId: String,
    private val draftLoaded: MutableState<Boolean>,
    private val inputValue: MutableState<TextFieldValue>,
) : DisposableEffectResult {
    override fun dispose() {
        if (draftLoaded.value) {
            ImModule.persistDraftAsync(chatId, inputValue.value.text)
        }
    }
}
