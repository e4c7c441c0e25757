/*
 * Wraps adding a message's sticker as a no-argument callback. Each call launches a new coroutine
 * in the given scope that runs addStickerFromMessage, so repeated taps start separate requests.
 */
package com.example.hutaoappv1.ui.screens

import androidx.compose.runtime.MutableState

import com.example.hutaoappv1.im.repository.ImRepository

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class AddStickerAction(
    private val coroutineScope: CoroutineScope,
    private val repository: ImRepository,
    private val message: ChatMessage,
    private val operationHint: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        coroutineScope.launch { addStickerFromMessage(repository, message, operationHint) }
    }
}
