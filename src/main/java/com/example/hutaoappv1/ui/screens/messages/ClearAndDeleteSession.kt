/*
 * Clears a chat thread's history and then deletes its session through the repository, and reports
 * the outcome in the operation hint; deletion runs only after a successful clear.
 */
package com.example.hutaoappv1.ui.screens.messages

import androidx.compose.runtime.MutableState

import com.example.hutaoappv1.im.repository.ImRepository

internal suspend fun clearAndDeleteSession(
    repository: ImRepository,
    thread: ChatThread,
    operationHint: MutableState<String>,
) {
    val clearResult = repository.clearSession(thread.id)
    if (clearResult.isFailure) {
        setOperationHint(operationHint, 
            clearResult.exceptionOrNull()?.message
                ?: "\u6e05\u7a7a\u804a\u5929\u8bb0\u5f55\u5931\u8d25",
        )
        // Returning here skips deletion, so a failed clear leaves the session in place.
        return
    }

    val deleteResult = repository.deleteSession(thread.id)
    // A delete failure is reported after the history is already cleared, so its fallback text
    // differs from the clear-failure one.
    val message = deleteResult.fold(
        onSuccess = { "\u5df2\u5220\u9664\u4f1a\u8bdd" },
        onFailure = {
            it.message ?: "\u4f1a\u8bdd\u9690\u85cf\u5931\u8d25\uff0c\u804a\u5929\u8bb0\u5f55\u5df2\u6e05\u7a7a"
        },
    )
    setOperationHint(operationHint, message)
}
