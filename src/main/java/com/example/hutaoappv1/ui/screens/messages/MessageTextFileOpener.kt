/*
 * Downloads a chat message's text attachment into a local cache, publishing progress to Compose
 * state, then passes the cached file, the reader navigation callback and three UI states to
 * showDownloadedTextFile on the main thread.
 */
package com.example.hutaoappv1.ui.screens.messages

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MessageTextFileOpener(
    private val context: Context,
    private val message: MessagesChatMessage,
    private val coroutineScope: CoroutineScope,
    private val textDownloadProgressState: MutableState<Float>,
    private val onNavigateToLocalTextReader: (title: String, path: String) -> Unit,
    private val textDownloadingMsgIdState: MutableState<String>,
    private val operationHintState: MutableState<String>
) {

    /**
     * Suspends until the download helper returns a file, so the main-thread step below never runs
     * before the download ends.
     */
    suspend fun open() {
        // A blank title falls back to "message.txt"; each progress value is written to the state
        // through a Main launch, so the callback may fire on any thread.
        val file = cacheMessagesTextFileFromUrlWithProgress(
            context = context,
            fileId = message.fileId,
            downloadUrl = message.actionUrl,
            fallbackName = message.title.ifBlank { "message.txt" }
        ) { progress ->
            coroutineScope.launch(Dispatchers.Main) {
                textDownloadProgressState.value = progress
            }
        }

        // The navigation callback and shared states are handled on the main dispatcher.
        withContext(Dispatchers.Main) {
            showDownloadedTextFile(
                file = file,
                onNavigateToLocalTextReader = onNavigateToLocalTextReader,
                message = message,
                textDownloadingMsgIdState = textDownloadingMsgIdState,
                textDownloadProgressState = textDownloadProgressState,
                operationHintState = operationHintState
            )
        }
    }
}
