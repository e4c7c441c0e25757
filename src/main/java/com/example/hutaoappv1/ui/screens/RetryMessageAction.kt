/*
 * Callback that launches retryFailedChatMessage for its captured message in the given scope when
 * invoked. The suspend work runs in that coroutine, so invoke returns at once.
 */
package com.example.hutaoappv1.ui.screens

import android.content.Context

import androidx.compose.runtime.MutableState

import com.example.hutaoappv1.im.repository.ImRepository

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class RetryMessageAction(
    private val coroutineScope: CoroutineScope,
    private val message: ChatMessage,
    private val repository: ImRepository,
    private val context: Context,
    private val operationHint: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        coroutineScope.launch { retryFailedChatMessage(message, repository, context, operationHint) }
    }
}
