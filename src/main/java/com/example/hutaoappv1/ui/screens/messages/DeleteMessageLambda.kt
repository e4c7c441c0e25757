/*
 * Turns the local delete into a no-argument callback that starts the suspend work in the given
 * coroutine scope.
 */
package com.example.hutaoappv1.ui.screens.messages

import androidx.compose.runtime.MutableState
import com.example.hutaoappv1.im.repository.ImRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class DeleteMessageLambda(
    private val coroutineScope: CoroutineScope,
    private val repository: ImRepository,
    private val message: MessagesChatMessage,
    private val operationHint: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        // Returns at once, and the delete and hint update run later in the scope, so cancelling
        // the scope also stops them.
        coroutineScope.launch { DeleteLocalMessageLambda(repository, message, operationHint).execute() }
    }
}
