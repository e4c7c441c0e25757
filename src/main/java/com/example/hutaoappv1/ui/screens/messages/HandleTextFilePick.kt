/*
 * Sends a picked txt file into a chat. It checks the name and MIME type, then prepares the media
 * on the IO dispatcher. The repository sends it, and any rejection or failure goes to
 * operationHint.
 */
package com.example.hutaoappv1.ui.screens.messages

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.example.hutaoappv1.im.repository.ImRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun handleTextFilePick(
    context: Context,
    uri: Uri,
    repository: ImRepository,
    chatId: String,
    mediaSending: MutableState<Boolean>,
    operationHint: MutableState<String>
) {
    takeMessagesPersistableReadPermission(context, uri)
    mediaSending.value = true
    val name = withContext(Dispatchers.IO) { queryMessagesDisplayName(context, uri) }
    val mime = context.contentResolver.getType(uri).orEmpty()
    if (!isMessagesTxtFile(name, mime)) {
        operationHint.value = "目前仅支持发送 txt 文本文件"
        mediaSending.value = false
        return
    }
    val prepared = withContext(Dispatchers.IO) {
        buildPreparedMessagesMediaMessage(context, uri, "file")
    }
    // A failed preparation shows the same hint as a failed type check.
    if (prepared == null) {
        operationHint.value = "目前仅支持发送 txt 文本文件"
        mediaSending.value = false
        return
    }
    val result = repository.sendMediaMessage(chatId, prepared)
    // On success operationHint is left alone. A failure with no message shows a generic text.
    result.onFailure { operationHint.value = it.message ?: "文件发送失败" }
    mediaSending.value = false
}
